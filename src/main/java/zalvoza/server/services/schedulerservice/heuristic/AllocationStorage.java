/*
 * Remembers allocation maps already seen so a search can skip repeats. Maps are grouped by size,
 * since maps of different sizes are never equal, and each is stored as a copy, so later changes to
 * the caller's map do not alter the record.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class AllocationStorage {

	Map<Integer, List<Map<CommandInfo,SGASet>>> storage =
		new HashMap<Integer,List<Map<CommandInfo,SGASet>>>();

	public void addAllocation(Map<CommandInfo,SGASet> allocationMap) {
		List<Map<CommandInfo,SGASet>> allocations = this.storage.get(allocationMap.size());
		if (allocations == null) {
			allocations = new LinkedList<Map<CommandInfo,SGASet>>();
			this.storage.put(allocationMap.size(), allocations);
		}
		allocations.add(new HashMap<CommandInfo, SGASet>(allocationMap));
	}

	public boolean hasAllocation(Map<CommandInfo,SGASet> allocationMap) {
		List<Map<CommandInfo,SGASet>> allocations = this.storage.get(allocationMap.size());
		if (allocations == null)
			return false;
		for (Map<CommandInfo,SGASet> alloc : allocations) {
			if (alloc.equals(allocationMap))
				return true;
		}
		return false;
	}

}
