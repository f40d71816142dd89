/*
 * Runs each allocation heuristic over two SGAs, one with 2 processors and 4096 memory and one with
 * 1 and 2048, and checks that the result stays within capacity. Three commands that fit must all
 * be placed, and adding a fourth must leave something unplaced. A further test checks that
 * BruteForceHeuristicApplyer compares each candidate from the same starting state. A seeded random
 * test checks that MaxLoadShufflePolicy places at least as many commands as HeuristicApplyer
 * without overloading any SGA.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;
import zalvoza.server.services.schedulerservice.CommandGreedinessComparator;
import zalvoza.server.services.schedulerservice.classadpolicies.ClassAdResourceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class HeuristicsTest {

	CommandGreedinessComparator cmdComp = new CommandGreedinessComparator();
	AllocationComparatorByPriority allocComp = new AllocationComparatorByPriority();
	ClassAdResourceController controller = new ClassAdResourceController();
	List<SGASet> servers = Arrays.asList(new SGASet("sga1", 2, 4096), new SGASet("sga2", 1, 2048));

	static CommandInfo cmd(String id, int priority, int processors, long memory) {
		return new CommandInfo(id, "alice", "alice/p", new String[] { "true" }, priority, processors, memory);
	}

	/** Three commands that fit together, and the same with a fourth that leaves one out. */
	List<CommandInfo> fitting = Arrays.asList(cmd("a", 1, 1, 1000), cmd("b", 2, 1, 3000), cmd("c", 0, 1, 2000));
	/**
	 * fitting fits in exactly one way: sga2 takes a single command, which must be c (2000 of
	 * 2048), and sga1 takes b and a (4000 of 4096); putting a with c on sga1 would leave b
	 * nowhere. d needs 2 processors, so all four commands need 5 of the 3 available.
	 */
	List<CommandInfo> tooMany = Arrays.asList(cmd("a", 1, 1, 1000), cmd("b", 2, 1, 3000), cmd("c", 0, 1, 2000),
			cmd("d", 5, 2, 100));

	/**
	 * Sums the processors and memory placed on each SGA, matching by name, and fails when either
	 * exceeds that SGA's capacity; servers must be the capacities before any simulation.
	 */
	static void assertWithinCapacity(Map<CommandInfo, SGASet> allocation, List<SGASet> servers) {
		for (SGASet server : servers) {
			int processors = 0;
			long memory = 0;
			for (Map.Entry<CommandInfo, SGASet> placed : allocation.entrySet()) {
				if (placed.getValue().getName().equals(server.getName())) {
					processors += placed.getKey().getProcessors();
					memory += placed.getKey().getMemory();
				}
			}
			assertTrue(processors <= server.getProcessors() && memory <= server.getMemory(), server.getName() + " overloaded");
		}
	}

	/**
	 * The first allocation must place all three fitting commands; the second must leave commands
	 * remaining, yet its partial placement must still be within capacity.
	 */
	void assertFeasibleThenPartial(Allocation feasible, Allocation partial) {
		assertTrue(feasible.isFeasible());
		assertEquals(3, feasible.getFeasibleAllocationMap().size());
		assertWithinCapacity(feasible.getFeasibleAllocationMap(), servers);
		assertTrue(!partial.isFeasible() && !partial.getRemainingCommands().isEmpty());
		assertWithinCapacity(partial.getPartialAllocationMap(), servers);
	}

	@Test
	void heuristicApplyerPlacesWithinCapacity() {
		assertFeasibleThenPartial(new HeuristicApplyer(cmdComp, allocComp, fitting, servers, controller).getAllocation(),
				new HeuristicApplyer(cmdComp, allocComp, tooMany, servers, controller).getAllocation());
	}

	@Test
	void bruteForceHeuristicApplyerPlacesWithinCapacity() {
		assertFeasibleThenPartial(new BruteForceHeuristicApplyer(cmdComp, allocComp, fitting, servers, controller).getAllocation(),
				new BruteForceHeuristicApplyer(cmdComp, allocComp, tooMany, servers, controller).getAllocation());
	}

	@Test
	void bruteForceHeuristicApplyerTriesEachServerFromTheSameState() {
		// Prefers an allocation on sga2, so the one found first, on sga1, is replaced.
		Comparator<Allocation> onSga2 = Comparator.comparing(alloc -> alloc.getPartialAllocationMap().containsValue(servers.get(1)));
		CommandInfo single = cmd("a", 1, 1, 1000);
		// This constructor takes no command comparator, and single fits on either SGA.
		Allocation allocation = new BruteForceHeuristicApplyer(onSga2, Arrays.asList(single), servers, controller).getAllocation();
		assertTrue(allocation.getRemainingCommands().isEmpty());
		assertSame(servers.get(1), allocation.getFeasibleAllocationMap().get(single));
		// sga1 still shows both processors free, so the attempt on sga1 left no consumption behind
		// in the returned state.
		assertEquals(2, allocation.getServerState("sga1").getProcessors());
	}

	@Test
	void feasibleWithTreeHeuristicApplyerPlacesWithinCapacity() {
		assertFeasibleThenPartial(new FeasibleWithTreeHeuristicApplyer(cmdComp, allocComp, fitting, servers, controller).getAllocation(),
				new FeasibleWithTreeHeuristicApplyer(cmdComp, allocComp, tooMany, servers, controller).getAllocation());
	}

	@Test
	void maxLoadShufflePolicyKeepsTheHeuristicPlacementsWithinCapacity() {
		// A fixed seed repeats the same 500 cases on every run.
		Random random = new Random(7);
		for (int round = 0; round < 500; round++) {
			List<SGASet> sgas = new ArrayList<SGASet>();
			// 1 to 3 SGAs, each with 1 to 4 processors and 1024 to 4096 memory.
			for (int i = random.nextInt(3); i >= 0; i--) {
				sgas.add(new SGASet("sga" + i, 1 + random.nextInt(4), 1024 * (1 + random.nextInt(4))));
			}
			List<CommandInfo> cmds = new ArrayList<CommandInfo>();
			// 1 to 5 commands, each with priority 0 to 2, 1 to 3 processors and 512 to 2048
			// memory, so some rounds cannot place them all.
			for (int i = random.nextInt(5); i >= 0; i--) {
				cmds.add(cmd("c" + i, random.nextInt(3), 1 + random.nextInt(3), 512 * (1 + random.nextInt(4))));
			}
			// The number of commands HeuristicApplyer places is the minimum MaxLoadShufflePolicy
			// must reach in the same round.
			int heuristic = new HeuristicApplyer(cmdComp, allocComp, cmds, sgas, controller).getAllocation()
					.getPartialAllocationMap().size();
			Map<CommandInfo, SGASet> allocation = new MaxLoadShufflePolicy().chooseServer(cmds, sgas);
			assertTrue(allocation.size() >= heuristic, "round " + round + " placed fewer commands");
			assertWithinCapacity(allocation, sgas);
		}
		// With no commands, the policy places nothing.
		assertTrue(new MaxLoadShufflePolicy().chooseServer(new ArrayList<CommandInfo>(), servers).isEmpty());
	}
}
