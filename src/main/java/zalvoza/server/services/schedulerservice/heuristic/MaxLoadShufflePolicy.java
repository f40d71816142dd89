/*
 * Picks servers for a batch of commands by first running HeuristicApplyer and then reshuffling its
 * result server by server. Each pass re-sorts the simulated states, takes the one at the pass
 * index and moves onto it the movable commands that are not frozen, in ResourceDemandComparator
 * order. It then freezes every command on that server so later passes leave them alone. The
 * returned map may be partial.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;
import zalvoza.server.services.schedulerservice.CommandGreedinessComparator;
import zalvoza.server.services.schedulerservice.SchedulerPolicyInterface;
import zalvoza.server.services.schedulerservice.classadpolicies.ClassAdResourceController;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MaxLoadShufflePolicy implements SchedulerPolicyInterface {
	ClassAdResourceController rController = new ClassAdResourceController();
	AllocationComparatorByPriority allocComp = new AllocationComparatorByPriority();
	CommandGreedinessComparator cmdComp = new CommandGreedinessComparator();

	@Override
	public Map<CommandInfo, SGASet> chooseServer(List<CommandInfo> commands, List<SGASet> servers) {
		HeuristicApplyer heuristic = new HeuristicApplyer(this.cmdComp, this.allocComp, commands, servers, this.rController);

		Allocation allocation = heuristic.getAllocation();
		List<CommandInfo> frozenCommands = new LinkedList<CommandInfo>();
		int nSGAs = servers.size();
		int nCommands = commands.size();

		// Runs at most once per server and stops early once every command is frozen. The list is
		// re-sorted each pass because moves change the states.
		for (int i = 0; i < nSGAs && frozenCommands.size() != nCommands; i++) {
			// Transferir comandos
			List<SGASet> sgaStates = allocation.getServersSimulations();
			Collections.sort(sgaStates, new ResourceDisponibilityComparator());
			SGASet sga = sgaStates.get(i);

			// Descobrir comandos para serem transferidos
			List<CommandInfo> cmdsToSteal = this.getCommandsToSteal(sga, frozenCommands, allocation);

			// Ordenar comandos disponiveis para remanejamento
			if (!cmdsToSteal.isEmpty()) {
				Collections.sort(cmdsToSteal, new ResourceDemandComparator());
				// Alocar comandos a partir do SGA ocioso
				for (CommandInfo cmd : cmdsToSteal) {
					try {
						// setAllocation replaces the server's state, so sga takes the returned
						// state for the next move. The first command that does not fit ends the
						// moves for this server.
						sga = allocation.setAllocation(cmd, sga);
					} catch (ImpossibleAllocationException e) {
						break;
					} catch (InvalidSGASetException e) {
						e.printStackTrace();
					}
				}
				// Fixar comandos no SGA
				frozenCommands.addAll(allocation.getCurrentlyAllocatedCommands(sga));
			}
		}

		return allocation.getPartialAllocationMap();
	}

	private List<CommandInfo> getCommandsToSteal(SGASet server, List<CommandInfo> frozenCommands, Allocation alloc) {
		List<CommandInfo> cmdsToSteal = alloc.getPossibleChanges(server);

		// Retirar comandos fixos da lista para remanejamento
		for (CommandInfo cmd : frozenCommands) {
			cmdsToSteal.remove(cmd);
		}

		return cmdsToSteal;
	}

}
