/*
 * Checks a command's processor and memory demand against an SGA's free resources and simulates
 * allocation by building new SGASet values, leaving the inputs untouched.
 */
package zalvoza.server.services.schedulerservice.classadpolicies;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;
import zalvoza.server.services.schedulerservice.heuristic.ResourceControllerInterface;

import java.util.LinkedList;
import java.util.List;

/**
 * A server meets a command when its free processors and memory are at least the command's.
 */
public class ClassAdResourceController implements ResourceControllerInterface {

	@Override
	public List<SGASet> getServersThatMeetsRequirements(CommandInfo cmd, List<SGASet> servers) {
		List<SGASet> candidates = new LinkedList<SGASet>();
		for (SGASet server : servers) {
			if (meetsRequirements(cmd, server)) {
				candidates.add(server);
			}
		}
		// Empty when no server fits; the order follows the input list.
		return candidates;
	}

	@Override
	public SGASet simulateResourceConsumption(CommandInfo cmd, SGASet server) {
		// A new instance each time: 8 processors and 16000 MB minus a 2-processor, 4000 MB command
		// gives 6 and 12000.
		return new SGASet(server.getName(), server.getProcessors() - cmd.getProcessors(),
				server.getMemory() - cmd.getMemory());
	}

	@Override
	public SGASet undoResourceConsumptionSimulation(CommandInfo cmd, SGASet server) {
		// Adds the demand back, so undoing the example above restores 8 and 16000 in yet another
		// instance.
		return new SGASet(server.getName(), server.getProcessors() + cmd.getProcessors(),
				server.getMemory() + cmd.getMemory());
	}

	@Override
	public List<CommandInfo> getPossibleCommands(List<CommandInfo> cmds, SGASet server) {
		List<CommandInfo> possible = new LinkedList<CommandInfo>();
		for (CommandInfo cmd : cmds) {
			if (meetsRequirements(cmd, server)) {
				possible.add(cmd);
			}
		}
		return possible;
	}

	private boolean meetsRequirements(CommandInfo cmd, SGASet server) {
		// Inclusive on both: a server with exactly the requested amounts still fits.
		return server.getProcessors() >= cmd.getProcessors() && server.getMemory() >= cmd.getMemory();
	}
}
