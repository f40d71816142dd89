package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;

import java.util.List;

/**
 * Decides which servers meet a command and simulates what running it takes from a server. Every
 * method returns a new list or a new SGASet, leaving its arguments as they were.
 */
public interface ResourceControllerInterface {

	/**
	 * Returns the servers from the given list that can take the command, as a new list.
	 */
	List<SGASet> getServersThatMeetsRequirements(CommandInfo cmd, List<SGASet> servers);

	/**
	 * The result has the command's needs taken off; in AllocationTest, a 2-processor command on a
	 * 4-processor sga1 gives a state with 2.
	 */
	SGASet simulateResourceConsumption(CommandInfo cmd, SGASet server);

	SGASet undoResourceConsumptionSimulation(CommandInfo cmd, SGASet server);

	/**
	 * The commands from cmds that this one server could take.
	 */
	List<CommandInfo> getPossibleCommands(List<CommandInfo> cmds, SGASet server);
}
