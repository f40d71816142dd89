/*
 * Holds one placement of commands on servers, with the simulated server states that placement
 * produces, and lets callers move commands between servers. The map points each command at the
 * server as first given, looked up by name in originalServers, while simulatedServers keeps one
 * current state per server; states are matched by getName. setAllocation and unsetAllocation keep
 * the map, the states and the remaining commands in step through the manager's simulate and undo
 * calls.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Allocation implements Cloneable, Comparable<Allocation> {

	private Map<CommandInfo, SGASet> allocationMap = new HashMap<CommandInfo, SGASet>();
	private List<SGASet> simulatedServers = new LinkedList<SGASet>();
	private List<CommandInfo> remainingCommands = new LinkedList<CommandInfo>();
	private boolean isFeasible;
	private ResourceControllerInterface manager;
	private HashMap<String, SGASet> originalServers;

	/**
	 * The map and both lists are copied into this object's own collections; originalServers is
	 * kept as the same map object.
	 */
	public Allocation(Map<CommandInfo, SGASet> allocationMap, List<SGASet> simulatedServers,
		List<CommandInfo> remainingCommands, boolean isFeasible, ResourceControllerInterface manager,
		HashMap<String, SGASet> originalServers) {
		this.allocationMap.putAll(allocationMap);
		this.simulatedServers.addAll(simulatedServers);
		this.remainingCommands.addAll(remainingCommands);
		this.isFeasible = isFeasible;
		this.manager = manager;
		this.originalServers = originalServers;
	}

	private Map<CommandInfo, SGASet> createAllocationMapCopy() {
		Map<CommandInfo, SGASet> map = new HashMap<CommandInfo, SGASet>();
		map.putAll(this.allocationMap);
		return map;
	}

	public boolean isFeasible() {
		return this.isFeasible;
	}

	public Map<CommandInfo, SGASet> getFeasibleAllocationMap() {
		return (this.isFeasible) ? this.createAllocationMapCopy() : null;
	}

	public Map<CommandInfo, SGASet> getPartialAllocationMap() {
		return this.createAllocationMapCopy();
	}

	/**
	 * Retorna uma cópia da lista de estados simulados dos SGASets
	 * @return Lista contendo os estados simulados atuais dos SGASets.
	 */
	public List<SGASet> getServersSimulations() {
		// Retorna cópia da lista de SGASets
		List<SGASet> states = new LinkedList<SGASet>();
		states.addAll(this.simulatedServers);
		return states;
	}

	/**
	 * Retorna uma cópia dos comandos excluídos da alocação
	 * @return Lista com cópia dos comandos excluídos.
	 */
	public List<CommandInfo> getRemainingCommands() {
		List<CommandInfo> cmds = new LinkedList<CommandInfo>();
		cmds.addAll(this.remainingCommands);
		return cmds;
	}

	/**
	 * Undoes a placement: the server's state, found by name, is replaced by the manager's undo
	 * result, cmd returns to remaining and the feasible flag clears. A cmd with no placement
	 * changes nothing.
	 */
	public void unsetAllocation(CommandInfo cmd) {
		SGASet originalPreviousSGA = this.allocationMap.get(cmd);
		if (originalPreviousSGA != null) {
			this.allocationMap.remove(cmd);
			SGASet previousSGA = null;
			for (SGASet sga : this.simulatedServers) {
				if (Objects.equals(sga.getName(), originalPreviousSGA.getName())) {
					previousSGA = sga;
					break;
				}
			}
			this.simulatedServers.remove(previousSGA);
			this.simulatedServers.add(this.manager.undoResourceConsumptionSimulation(cmd, previousSGA));
			this.remainingCommands.add(cmd);
			this.isFeasible = false;
		}
	}

	/**
	 * server must equal one of the current state objects, since contains is used. Each move
	 * replaces that state, so callers pass the returned state to the next move.
	 */
	public SGASet setAllocation(CommandInfo cmd, SGASet server)
		throws ImpossibleAllocationException,
		InvalidSGASetException {

		if (!this.simulatedServers.contains(server))
			throw new InvalidSGASetException(server, this);

		if (server != null) {
			// Verificar se a maquina atende os requisitos
			LinkedList<SGASet> candidates = new LinkedList<SGASet>();
			candidates.add(server);
			// Server is checked alone through a one-element candidate list; an empty result means
			// it cannot take cmd.
			if (this.manager.getServersThatMeetsRequirements(cmd, candidates).isEmpty())
				throw new ImpossibleAllocationException(cmd, server, this);

			// The previous placement is undone only once the server is known to meet the
			// requirements, so a failed move keeps the command where it was.
			this.unsetAllocation(cmd);
			// Undoing a placement on server itself replaced its state, so the current one is used.
			server = this.getServerState(server.getName());

			// The map stores the server as first given rather than its simulated state.
			this.allocationMap.put(cmd, this.originalServers.get(server.getName()));
			this.simulatedServers.remove(server);
			SGASet updatedServerState = this.manager.simulateResourceConsumption(cmd, server);
			this.simulatedServers.add(updatedServerState);
			this.remainingCommands.remove(cmd);

			// Moving an already placed command goes through unsetAllocation, which clears the
			// flag, so the flag is set again here when nothing remains.
			if (this.remainingCommands.isEmpty())
				this.isFeasible = true;

			return updatedServerState;
		}
		return null;
	}

	/**
	 * Gives the servers whose current states meet cmd's requirements, minus the one cmd is already
	 * on (matched by name), so only real moves remain.
	 */
	public List<SGASet> getPossibleChanges(CommandInfo cmd) {
		List<SGASet> candidates = this.manager.getServersThatMeetsRequirements(cmd, simulatedServers);
		SGASet originalCurrentSGA = this.allocationMap.get(cmd);
		if (originalCurrentSGA != null) {
			SGASet currentSGA = null;
			for (SGASet sga : candidates) {
				if (Objects.equals(sga.getName(), originalCurrentSGA.getName())) {
					currentSGA = sga;
					break;
				}
			}
			if (currentSGA != null)
				candidates.remove(currentSGA);
			return candidates;
		} else
			return candidates;
	}

	/**
	 * Candidates are all unplaced commands plus placed ones on servers with another name; the
	 * manager then filters them for server.
	 */
	public List<CommandInfo> getPossibleChanges(SGASet server) {
		List<CommandInfo> candidates = new LinkedList<CommandInfo>();
		candidates.addAll(this.remainingCommands);
		candidates.addAll(this.allocationMap.keySet());
		for (CommandInfo cmd : this.allocationMap.keySet()) {
			if (Objects.equals(this.allocationMap.get(cmd).getName(), server.getName())) {
				candidates.remove(cmd);
			}
		}
		return this.manager.getPossibleCommands(candidates, server);
	}

	/**
	 * The clone has its own map and lists, so moves in one do not show in the other; the state
	 * objects, the manager and originalServers are shared.
	 */
	@Override
	public Allocation clone() {
		return new Allocation(this.allocationMap, this.simulatedServers, this.remainingCommands, this.isFeasible,
			this.manager, this.originalServers);
	}

	public List<CommandInfo> getCurrentlyAllocatedCommands(SGASet server) {
		List<CommandInfo> cmds = new LinkedList<CommandInfo>();
		for (CommandInfo cmd : this.allocationMap.keySet()) {
			if (Objects.equals(this.allocationMap.get(cmd).getName(), server.getName()))
				cmds.add(cmd);
		}
		return cmds;
	}

	public SGASet getServerState(String serverName) {
		for (SGASet server : this.simulatedServers) {
			if (Objects.equals(server.getName(), serverName)) {
				return server;
			}
		}
		return null;
	}

	/**
	 * Ranks by feasibility alone: feasible ranks above infeasible, and equal flags give 0. Results
	 * are exactly -1, 0 or 1, which the applyers test for -1.
	 */
	@Override
	final public int compareTo(Allocation other) {
		if (isFeasible == other.isFeasible)
			return 0;
		if (this.isFeasible)
			return 1;
		return -1;
	}

}
