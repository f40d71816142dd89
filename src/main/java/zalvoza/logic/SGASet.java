package zalvoza.logic;

import java.io.Serializable;

/**
 * Free processors and memory (MB) of an SGA, or of a simulated state of it. Instances are
 * compared by identity.
 */
public class SGASet implements Serializable {

	/**
	 * Carried unchanged into simulated states, so they still name the same SGA.
	 */
	private String name;
	private int processors;
	/**
	 * In MB, the same unit as CommandInfo's memory.
	 */
	private long memory;

	public SGASet(String name, int processors, long memory) {
		this.name = name;
		this.processors = processors;
		this.memory = memory;
	}

	public String getName() {
		return name;
	}

	public int getProcessors() {
		return processors;
	}

	public long getMemory() {
		return memory;
	}
}
