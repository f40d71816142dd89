/*
 * Lazily creates one PersistentMap per project and routes saves and lookups to it, keyed by the
 * command id as a string.
 */
package zalvoza.server.services.commandpersistenceservice;

import zalvoza.logic.CommandInfo;
import zalvoza.server.services.opendreamsservice.opendreams.v2_0.PersistentMap;
import zalvoza.server.services.opendreamsservice.opendreams.v2_0.PersistentObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each project's commands, by id, in a PersistentMap under the data dir.
 */
public class CommandPersistenceService {

	private static final String COMMANDS_DIR = "commands";

	private static CommandPersistenceService instance;

	/**
	 * Cache of opened maps by project id, so each project's map is created once per service.
	 */
	private final Map<String, PersistentMap<String, CommandInfo>> projects = new HashMap<String, PersistentMap<String, CommandInfo>>();

	public static synchronized CommandPersistenceService getInstance() {
		if (instance == null) {
			instance = new CommandPersistenceService();
		}
		return instance;
	}

	public void saveCommandInfo(CommandInfo cmd) {
		// The id is stored as its toString(), so getCommandInfo must be given that same string.
		getProjectCommands(cmd.getProjectId()).put(cmd.getId().toString(), cmd);
	}

	public CommandInfo getCommandInfo(String projectId, String commandId) {
		return getProjectCommands(projectId).get(commandId);
	}

	/**
	 * Synchronized so two callers for a new project cannot create two maps; a project id such as
	 * u1/p1 gives the path data/commands/u1/p1 under the default data dir.
	 */
	private synchronized PersistentMap<String, CommandInfo> getProjectCommands(String projectId) {
		return projects.computeIfAbsent(projectId,
				id -> new PersistentMap<String, CommandInfo>(PersistentObject.generatePath(COMMANDS_DIR, id)));
	}
}
