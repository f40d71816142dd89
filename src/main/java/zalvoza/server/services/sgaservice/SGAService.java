package zalvoza.server.services.sgaservice;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.CommandNotification;
import zalvoza.logic.SGASet;
import zalvoza.sga.SGADaemon;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.schedulerservice.SchedulerService;
import zalvoza.util.messages.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SGAs of zalvoza.sgas ("name:processors:memoryMB", comma-separated) and the commands that
 * run on them.
 */
public class SGAService {

	/**
	 * Created lazily, once, under the class lock in getInstance.
	 */
	private static SGAService instance;

	private final List<SGASet> sgas = new ArrayList<SGASet>();
	/**
	 * Maps each command to the name of the SGA it runs on. Guarded by this object's lock, because
	 * both executeCommand and its end callback change it.
	 */
	private final Map<CommandInfo, String> running = new HashMap<CommandInfo, String>();

	private SGAService() {
		// The property is read once, when the singleton is first built. It must be set: an empty
		// value splits into one empty entry, and fields[1] then throws.
		for (String sga : System.getProperty("zalvoza.sgas", "").split(",")) {
			// Entries are trimmed, so spaces after commas are allowed; "sga1:2:4096" gives 2
			// processors and 4096 MB.
			String[] fields = sga.trim().split(":");
			sgas.add(new SGASet(fields[0], Integer.parseInt(fields[1]), Long.parseLong(fields[2])));
		}
	}

	public static synchronized SGAService getInstance() {
		if (instance == null) {
			instance = new SGAService();
		}
		return instance;
	}

	/**
	 * @return each SGA's capacity less what runs on it.
	 */
	public synchronized List<SGASet> getServers() {
		List<SGASet> servers = new ArrayList<SGASet>();
		for (SGASet sga : sgas) {
			int processors = sga.getProcessors();
			long memory = sga.getMemory();
			// Subtracts what runs on this SGA; sga1 with 2 and 4096 and one command of 1 and 100
			// gives 1 and 3996.
			for (Map.Entry<CommandInfo, String> cmd : running.entrySet()) {
				if (cmd.getValue().equals(sga.getName())) {
					processors -= cmd.getKey().getProcessors();
					memory -= cmd.getKey().getMemory();
				}
			}
			// A new SGASet each call, so callers never change the capacities in sgas.
			servers.add(new SGASet(sga.getName(), processors, memory));
		}
		return servers;
	}

	/**
	 * Runs the command on the SGA. At its end the server's listeners get its CommandNotification
	 * and the queued commands are scheduled again.
	 */
	public void executeCommand(CommandInfo cmd, SGASet sga) {
		// Recorded before the start, so a getServers call during the run already counts it.
		synchronized (this) {
			running.put(cmd, sga.getName());
		}
		SGADaemon.execute(cmd.getCommandLine(), exitCode -> {
			synchronized (this) {
				// Removed before notifying and rescheduling, so schedule() sees the freed room.
				running.remove(cmd);
			}
			MessageService.getInstance().sendToServer(
					new Message(new CommandNotification(cmd.getId(), cmd.getProjectId(), exitCode)));
			// Each end triggers another scheduling pass, so queued commands can take the freed
			// room.
			SchedulerService.getInstance().schedule();
		});
	}
}
