/*
 * Places every command on a server with a depth-first search that fixes the command order and
 * branches only over servers. Each level takes the first remaining command, in command-comparator
 * order when a comparator is given. It tries the servers that meet that command's requirements
 * until the rest can be placed, undoing the simulated consumption on each failure. When a command
 * fits no server, the partial placement is kept if it ranks better than the one kept so far.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HeuristicApplyer {

    Comparator<CommandInfo> commandComparator;
    Comparator<Allocation> allocationComparator;
    private List<CommandInfo> commands;
    private List<SGASet> servers;
    private List<SGASet> simulatedServers;
    private List<CommandInfo> remainingCommands = new LinkedList<CommandInfo>();
    private HashMap<String, SGASet> originalServers = new HashMap<String, SGASet>();
    private ResourceControllerInterface manager;
    private Allocation allocation;

    public HeuristicApplyer(Comparator<CommandInfo> commandComparator,Comparator<Allocation> allocationComparator , List<CommandInfo> commands, List<SGASet> servers, ResourceControllerInterface manager) {
        this.commandComparator = commandComparator;
        this.allocationComparator = allocationComparator;
        this.commands = commands;
        this.servers = servers;
        this.simulatedServers = new ArrayList<SGASet>(servers);
        this.manager = manager;
        this.applyHeuristic();
    }

    public HeuristicApplyer(Comparator<Allocation> allocationComparator , List<CommandInfo> commands, List<SGASet> servers, ResourceControllerInterface manager) {
        this.allocationComparator = allocationComparator;
        this.commands = commands;
        this.servers = servers;
        this.simulatedServers = new ArrayList<SGASet>(servers);
        this.manager = manager;
        this.applyHeuristic();
    }

    private void applyHeuristic() {
        Map<CommandInfo, SGASet> currentAllocation = new HashMap<CommandInfo, SGASet>();
        this.remainingCommands.addAll(commands);

        for (SGASet sga : servers) {
            originalServers.put(sga.getName(), sga);
        }

         // se conseguir alocar todos os comandos (nenhum comando: alocacao vazia e viavel)
         if (this.remainingCommands.isEmpty() || this.chooseCommand(currentAllocation)) {
             this.allocation = new Allocation(currentAllocation, this.simulatedServers, this.remainingCommands, true, this.manager, originalServers);
         }
         //do contrario, a alocacao nao e valida e e desconsiderada.
    }

    /**
     * Needs at least one remaining command; both callers check for an empty list first. Only the
     * first command is tried, so a failure here is final for this branch rather than a cue to try
     * another command.
     */
    private boolean chooseCommand(Map<CommandInfo, SGASet> currentAllocationMap) {
        //Passar em ordem de prioridade
        List<CommandInfo> cmdsCopy = new ArrayList<CommandInfo>(this.remainingCommands);
        if (this.commandComparator != null)
            Collections.sort(cmdsCopy, this.commandComparator);
		CommandInfo cmd = cmdsCopy.get(0);
		return this.tryCommand(cmd, currentAllocationMap);
    }

    /**
     * The command leaves remaining while its servers are tried and returns at the end of the list
     * if none works; on success it stays out.
     */
    private boolean tryCommand(CommandInfo cmd, Map<CommandInfo, SGASet> currentAllocationMap) {
        this.remainingCommands.remove(cmd);
        List<SGASet> possibleAllocations = this.manager.getServersThatMeetsRequirements(cmd, this.simulatedServers);
        if (possibleAllocations.isEmpty()) {
            System.out.println("No server found for command.");
            //Guardar a alocacao parcial se for melhor que a atual
            Allocation currentAllocation = new Allocation(currentAllocationMap, this.simulatedServers, this.remainingCommands, false, this.manager, this.originalServers);
            // Kept if nothing is kept yet or if the allocation comparator ranks the kept one
            // lower. compareTo cannot give -1 here, because the new snapshot is infeasible.
            if (this.allocation == null || (this.allocation.compareTo(currentAllocation) == -1) || (this.allocation.compareTo(currentAllocation) == 0 &&  this.allocationComparator.compare(this.allocation, currentAllocation) == -1)) {
                this.allocation = currentAllocation;
            }
            this.remainingCommands.add(cmd);
            return false;
		}
        
		for (SGASet sga : possibleAllocations) {
			boolean successful = this.tryAllocation(currentAllocationMap, cmd, sga);
			if (successful) {
                // retorna assim que encontrar uma alocacao viavel
                return true;
            }
		}

        this.remainingCommands.add(cmd);
        return false;
            
    }

    /**
     * Applies cmd to server in the shared map and the simulated list. On success the changes stay,
     * so after the outermost success the map and list hold the full placement that applyHeuristic
     * uses.
     */
    private boolean tryAllocation(Map<CommandInfo, SGASet> currentAllocationMap, CommandInfo cmd, SGASet server) {
        currentAllocationMap.put(cmd, originalServers.get(server.getName()));
        SGASet consumedSGA = this.manager.simulateResourceConsumption(cmd, server);
        this.simulatedServers.remove(server);
        this.simulatedServers.add(consumedSGA);
        if (this.remainingCommands.isEmpty() || this.chooseCommand(currentAllocationMap))
            return true;
        // On failure the saved pre-consumption state goes back and the map entry is removed; the
        // undo call's result is not used.
        simulatedServers.remove(consumedSGA);
        simulatedServers.add(server);
        manager.undoResourceConsumptionSimulation(cmd, server);
        currentAllocationMap.remove(cmd);
        return false;
    }


    public Allocation getAllocation() {
        return this.allocation;
    }

}
