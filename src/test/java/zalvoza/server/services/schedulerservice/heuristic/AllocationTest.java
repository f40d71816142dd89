/*
 * Tests Allocation's moves from a state where cmd, needing 2 processors, sits on sga1 (4
 * processors) and sga2 has only 1. A move that doesn't fit is rejected and changes nothing, and a
 * move onto the same SGA keeps a single state for it. Unsetting returns the command to the
 * remaining list, and a command's own SGA is never offered as a change.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;
import zalvoza.server.services.schedulerservice.classadpolicies.ClassAdResourceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AllocationTest {

	SGASet sga1 = new SGASet("sga1", 4, 4096);
	SGASet sga2 = new SGASet("sga2", 1, 2048);
	CommandInfo cmd = new CommandInfo("c1", "alice", "alice/p", new String[] { "true" }, 0, 2, 100);
	ClassAdResourceController controller = new ClassAdResourceController();

	/** cmd placed on sga1. */
	Allocation allocation() {
		// originals maps each SGA name to its capacity before any simulation, and is passed to
		// Allocation alongside the simulated states.
		HashMap<String, SGASet> originals = new HashMap<String, SGASet>();
		originals.put("sga1", sga1);
		originals.put("sga2", sga2);
		// The server list holds sga1 after simulating cmd (2 processors left) and sga2 untouched;
		// no commands remain unplaced.
		return new Allocation(Collections.singletonMap(cmd, sga1),
				Arrays.asList(controller.simulateResourceConsumption(cmd, sga1), sga2),
				Collections.<CommandInfo>emptyList(), true, controller, originals);
	}

	@Test
	void aFailedMoveKeepsTheCommandWhereItWas() {
		Allocation allocation = allocation();
		// Moving to sga2 fails because 2 processors don't fit in 1; cmd stays on sga1, which still
		// shows 2 free. Passing sga1's original set instead of the allocation's own state throws
		// InvalidSGASetException.
		assertThrows(ImpossibleAllocationException.class, () -> allocation.setAllocation(cmd, allocation.getServerState("sga2")));
		assertSame(sga1, allocation.getPartialAllocationMap().get(cmd));
		assertEquals(2, allocation.getServerState("sga1").getProcessors());
		assertThrows(InvalidSGASetException.class, () -> allocation.setAllocation(cmd, sga1));
	}

	@Test
	void anUnsetCommandRemainsAndASetOntoItsOwnSGAKeepsOneStateOfIt() throws Exception {
		Allocation allocation = allocation();
		// Setting cmd again on sga1's state must not duplicate that state: two states remain, and
		// sga1 shows 2 free, not 0.
		allocation.setAllocation(cmd, allocation.getServerState("sga1"));
		assertEquals(2, allocation.getServersSimulations().size());
		assertEquals(2, allocation.getServerState("sga1").getProcessors());
		allocation.unsetAllocation(cmd);
		assertEquals(Arrays.asList(cmd), allocation.getRemainingCommands());
		// Once cmd is unset it counts as remaining, so the allocation is no longer feasible.
		assertFalse(allocation.isFeasible());
	}

	@Test
	void aCommandIsNotOfferedAMoveOntoItsOwnSGA() {
		Allocation allocation = allocation();
		assertFalse(allocation.getPossibleChanges(allocation.getServerState("sga1")).contains(cmd));
	}
}
