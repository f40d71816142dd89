/*
 * Two-level comparator: priority decides first, and only equal priorities reach the demand
 * comparison.
 */
package zalvoza.server.services.schedulerservice;

import zalvoza.logic.CommandInfo;
import zalvoza.server.services.schedulerservice.heuristic.ResourceDemandComparator;

import java.util.Comparator;

/**
 * Orders commands by higher priority first, then by greater resource demand.
 */
public class CommandGreedinessComparator implements Comparator<CommandInfo> {

	private ResourceDemandComparator demandComparator = new ResourceDemandComparator();

	@Override
	public int compare(CommandInfo cmd1, CommandInfo cmd2) {
		// Arguments swapped for descending order: priority 5 sorts before priority 2.
		int byPriority = Integer.compare(cmd2.getPriority(), cmd1.getPriority());
		return byPriority != 0 ? byPriority : demandComparator.compare(cmd1, cmd2);
	}
}
