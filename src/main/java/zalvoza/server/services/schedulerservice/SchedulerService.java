package zalvoza.server.services.schedulerservice;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;
import zalvoza.server.services.schedulerservice.heuristic.MaxLoadShufflePolicy;
import zalvoza.server.services.sgaservice.SGAService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Queues the submitted commands and places them on the SGAs with MaxLoadShufflePolicy. Commands
 * that find no room wait for the next schedule, which runs again whenever a command ends.
 */
public class SchedulerService {

	private static SchedulerService instance;

	private final List<CommandInfo> queue = new LinkedList<CommandInfo>();
	private final SchedulerPolicyInterface policy = new MaxLoadShufflePolicy();

	public static synchronized SchedulerService getInstance() {
		if (instance == null) {
			instance = new SchedulerService();
		}
		return instance;
	}

	public synchronized void submitCommand(CommandInfo cmd) {
		queue.add(cmd);
		// Each submit tries at once, so a command that fits is started within this call.
		schedule();
	}

	public synchronized void schedule() {
		// With nothing queued, the servers are not asked for.
		if (queue.isEmpty()) {
			return;
		}
		// The policy gets a copy, so it cannot change the queue while placed commands are removed.
		Map<CommandInfo, SGASet> allocation = policy.chooseServer(new ArrayList<CommandInfo>(queue),
				SGAService.getInstance().getServers());
		for (Map.Entry<CommandInfo, SGASet> placed : allocation.entrySet()) {
			// Removal matches by identity, since CommandInfo does not override equals.
			queue.remove(placed.getKey());
			SGAService.getInstance().executeCommand(placed.getKey(), placed.getValue());
		}
	}
}
