package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.SGASet;

import java.util.Comparator;

/**
 * Orders servers by more free processors first, then by more free memory first.
 */
public class ResourceDisponibilityComparator implements Comparator<SGASet> {

	@Override
	public int compare(SGASet server1, SGASet server2) {
		// Arguments are swapped so the emptiest server sorts first: 2 free processors before 1,
		// then more memory on a tie.
		int byProcessors = Integer.compare(server2.getProcessors(), server1.getProcessors());
		return byProcessors != 0 ? byProcessors : Long.compare(server2.getMemory(), server1.getMemory());
	}
}
