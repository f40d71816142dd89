package zalvoza.logic;

import java.io.Serializable;

/**
 * Sent to the server's listeners when a command ends. projectId is "user/project".
 */
public class CommandNotification implements Serializable {

	/**
	 * The id of the command that ended, which for OpenDreams jobs is the job id.
	 */
	private Object commandId;
	private String projectId;
	/**
	 * Zero marks the job done with success; any other value marks it failed.
	 */
	private int exitCode;

	public CommandNotification(Object commandId, String projectId, int exitCode) {
		this.commandId = commandId;
		this.projectId = projectId;
		this.exitCode = exitCode;
	}

	public Object getCommandId() {
		return commandId;
	}

	public String getProjectId() {
		return projectId;
	}

	public int getExitCode() {
		return exitCode;
	}
}
