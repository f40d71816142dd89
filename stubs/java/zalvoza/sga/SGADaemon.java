// Stand-in for the SGA daemon that runs commands on a cluster machine: it runs the command line
// as a process on this machine, on its own thread, and hands its exit code (-1 when it cannot
// start) to the callback.
package zalvoza.sga;

import java.io.IOException;
import java.util.function.IntConsumer;

public class SGADaemon {

	public static void execute(String[] commandLine, IntConsumer onExit) {
		new Thread(() -> {
			int exitCode;
			try {
				exitCode = new ProcessBuilder(commandLine).inheritIO().start().waitFor();
			} catch (IOException | InterruptedException e) {
				exitCode = -1;
			}
			onExit.accept(exitCode);
		}).start();
	}
}
