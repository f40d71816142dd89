package zalvoza.logic;

import java.io.Serializable;

/**
 * A command to be scheduled on an SGA: its command line and what it asks of the SGA (processors
 * and memory in MB).
 */
public class CommandInfo implements Serializable {

	/**
	 * Not compared by value: this class leaves equals and hashCode as they are, so list and map
	 * lookups match only the same instance.
	 */
	private Object id;
	private Object userId;
	private String projectId;
	/**
	 * The executable first, then its arguments, kept as the array given.
	 */
	private String[] commandLine;
	private int priority;
	/**
	 * Processors and memory (MB) the command needs, compared against an SGASet's free amounts.
	 */
	private int processors;
	private long memory;

	public CommandInfo(Object id, Object userId, String projectId, String[] commandLine, int priority,
			int processors, long memory) {
		this.id = id;
		this.userId = userId;
		this.projectId = projectId;
		this.commandLine = commandLine;
		this.priority = priority;
		this.processors = processors;
		this.memory = memory;
	}

	public Object getId() {
		return id;
	}

	public Object getUserId() {
		return userId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String[] getCommandLine() {
		return commandLine;
	}

	public int getPriority() {
		return priority;
	}

	public int getProcessors() {
		return processors;
	}

	public long getMemory() {
		return memory;
	}
}
