package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;

import java.util.Comparator;

/**
 * Orders allocations by the sum of the priorities of the commands they place: -1, 0 or 1.
 */
public class AllocationComparatorByPriority implements Comparator<Allocation> {

	@Override
	public int compare(Allocation alloc1, Allocation alloc2) {
		// Ties return 0, so allocations with equal sums keep whatever order the caller's sort
		// gives them.
		return Integer.compare(prioritySum(alloc1), prioritySum(alloc2));
	}

	/**
	 * Only commands in the partial allocation map count, so an allocation placing nothing sums to
	 * 0.
	 */
	private int prioritySum(Allocation alloc) {
		int sum = 0;
		for (CommandInfo cmd : alloc.getPartialAllocationMap().keySet()) {
			sum += cmd.getPriority();
		}
		return sum;
	}
}
