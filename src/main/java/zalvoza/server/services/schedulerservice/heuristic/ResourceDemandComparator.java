package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;

import java.util.Comparator;

/**
 * Orders commands by more processors first, then by more memory first.
 */
public class ResourceDemandComparator implements Comparator<CommandInfo> {

	@Override
	public int compare(CommandInfo cmd1, CommandInfo cmd2) {
		// Arguments are swapped so bigger demands sort first: 4 processors before 2, then 2048
		// memory before 1024 on a tie.
		int byProcessors = Integer.compare(cmd2.getProcessors(), cmd1.getProcessors());
		return byProcessors != 0 ? byProcessors : Long.compare(cmd2.getMemory(), cmd1.getMemory());
	}
}
