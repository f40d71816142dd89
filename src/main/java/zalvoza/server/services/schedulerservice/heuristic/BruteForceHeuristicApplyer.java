/*
 * Searches exhaustively for a placement of every command on servers, keeping the best complete or
 * partial placement seen. The constructor runs the whole search; chooseCommand, tryCommand and
 * tryAllocation recurse into each other. They share one mutable map, the simulated server list and
 * the remaining-command list, and each step undoes its own changes before returning. Placement
 * maps already explored, reached in any order of steps, are skipped through AllocationStorage.
 * Kept candidates are ranked first by Allocation.compareTo and then by the allocation comparator.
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

public class BruteForceHeuristicApplyer {

    Comparator<CommandInfo> commandComparator;
    Comparator<Allocation> allocationComparator;
    private List<CommandInfo> commands;
    private List<SGASet> servers;
    private List<SGASet> simulatedServers;
    private List<CommandInfo> remainingCommands = new LinkedList<CommandInfo>();
    private HashMap<String, SGASet> originalServers = new HashMap<String, SGASet>();
    private ResourceControllerInterface manager;
    private Allocation allocation;
    private AllocationStorage storage = new AllocationStorage();
    /**
     * Set once any complete placement is reached; from then on chooseCommand stops at the first
     * command whose branch fails.
     */
    private boolean foundFeasibleAllocation = false;

    public BruteForceHeuristicApplyer(Comparator<CommandInfo> commandComparator,Comparator<Allocation> allocationComparator , List<CommandInfo> commands, List<SGASet> servers, ResourceControllerInterface manager) {
        this.commandComparator = commandComparator;
        this.allocationComparator = allocationComparator;
        this.commands = commands;
        this.servers = servers;
        this.simulatedServers = new ArrayList<SGASet>(servers);
        this.manager = manager;
        this.applyHeuristic();
    }

    public BruteForceHeuristicApplyer(Comparator<Allocation> allocationComparator , List<CommandInfo> commands, List<SGASet> servers, ResourceControllerInterface manager) {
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

         // se conseguir alocar todos os comandos
         if (this.chooseCommand(currentAllocation)) {
             this.allocation = new Allocation(currentAllocation, this.simulatedServers, this.remainingCommands, true, this.manager, originalServers);
         }
         //do contrario, a alocacao nao e valida e e desconsiderada.

    }

    /**
     * Branches on every remaining command as the next one to place, sorting a copy by the command
     * comparator when one is given. The copy lets the loop run while the recursion edits
     * remainingCommands.
     */
    private boolean chooseCommand(Map<CommandInfo, SGASet> currentAllocationMap) {
        //Passar em ordem de prioridade
        List<CommandInfo> cmdsCopy = new ArrayList<CommandInfo>(this.remainingCommands);
        if (this.commandComparator != null)
            Collections.sort(cmdsCopy, this.commandComparator);

		boolean successful = false;

		for (CommandInfo cmd : cmdsCopy) {

            boolean feasible = this.tryCommand(cmd, currentAllocationMap);

            if (!this.foundFeasibleAllocation) {
				// Before any complete placement exists, one successful branch is enough to report
				// success.
				successful |= feasible;
            } else {
                // depois de encontrar uma alocacao viavel, qualquer falha encerra a busca
                if (!feasible)
                    return false;
            }
		}

		return successful;
    }

    /**
     * cmd leaves remaining for the recursive calls and is put back at the end of the list in both
     * branches. Without a command comparator, this changes the order that later calls see.
     */
    private boolean tryCommand(CommandInfo cmd, Map<CommandInfo, SGASet> currentAllocationMap) {
        this.remainingCommands.remove(cmd);
        List<SGASet> possibleAllocations = this.manager.getServersThatMeetsRequirements(cmd, this.simulatedServers);
        if (possibleAllocations.isEmpty()) {
            System.out.println("No server found for command.");
            //Guardar a alocacao parcial se for melhor que a atual
            Allocation currentAllocation = new Allocation(currentAllocationMap, this.simulatedServers, this.remainingCommands, false, this.manager, this.originalServers);
            // Replaces the kept allocation if there is none, or if both share the feasible flag
            // and the allocation comparator ranks the kept one lower. compareTo cannot give -1
            // here, because the new snapshot is infeasible. Allocation copies the map and lists,
            // so the snapshot survives backtracking.
            if (this.allocation == null || (this.allocation.compareTo(currentAllocation) == -1) || (this.allocation.compareTo(currentAllocation) == 0 &&  this.allocationComparator.compare(this.allocation, currentAllocation) == -1)) {
                this.allocation = currentAllocation;
            }
            this.remainingCommands.add(cmd);
            return false;
		}
        
		boolean successful = false;

		for (SGASet sga : possibleAllocations) {
            successful |= this.tryAllocation(currentAllocationMap, cmd, sga);
		} 
        this.remainingCommands.add(cmd);
        return successful;
            
    }

    

    private boolean tryAllocation(Map<CommandInfo, SGASet> currentAllocationMap, CommandInfo cmd, SGASet server) {
        boolean successful = false;
        currentAllocationMap.put(cmd, originalServers.get(server.getName()));
        // The map is checked after cmd is added, so placements reached in different orders count
        // once. For example, A on s1 then B on s2 gives the same map as B on s2 then A on s1, and
        // the second path stops here.
        if (!this.storage.hasAllocation(currentAllocationMap)) {
            storage.addAllocation(currentAllocationMap);
            SGASet consumedSGA = this.manager.simulateResourceConsumption(cmd, server);
            this.simulatedServers.remove(server);
            this.simulatedServers.add(consumedSGA);
            
            // All commands are placed, so this complete placement is compared with the kept one,
            // where compareTo gives -1 against a kept infeasible one.
            if (this.remainingCommands.isEmpty()) {

                this.foundFeasibleAllocation = true;

                Allocation currentAllocation = new Allocation(currentAllocationMap, this.simulatedServers, this.remainingCommands, true, this.manager, originalServers);
            
                if (this.allocation == null || (this.allocation.compareTo(currentAllocation) == -1) || (this.allocation.compareTo(currentAllocation) == 0 &&  this.allocationComparator.compare(this.allocation, currentAllocation) == -1)) {
                    
                    this.allocation = currentAllocation;
                
                }
            }

            // Recursion continues only while commands remain; a full map counts as success at
            // once.
            successful = this.remainingCommands.isEmpty() || this.chooseCommand(currentAllocationMap);
            // Backtrack on success too, as the search goes on with the next candidate: the saved
            // pre-consumption state goes back into the list; the undo call's result is not used.
            simulatedServers.remove(consumedSGA);
            simulatedServers.add(server);
            manager.undoResourceConsumptionSimulation(cmd, server);
        }
        // Removing cmd here, whether or not this placement was explored, leaves the shared map as
        // the caller had it.
        currentAllocationMap.remove(cmd);
        return successful;
    }


    public Allocation getAllocation() {
        return this.allocation;
    }

}
