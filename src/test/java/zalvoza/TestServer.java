/*
 * Starts one server inside this JVM for every test that calls start, using a properties file
 * written to a fresh temporary folder and a free REST port. It then waits until the port accepts
 * connections and the OpenDreams IOR file exists. Later calls return at once, because clientORB is
 * set only at the end of the first call. The static fields hand the offers folder, the port and
 * the client ORB to the tests. openDreams turns a published IOR file into a stub, and template
 * builds a small job template.
 */
package zalvoza;

import zalvoza.server.Server;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.omg.CORBA.ORB;

import tecgraf.openbus.opendreams.v2_0.IOpenDreams;
import tecgraf.openbus.opendreams.v2_0.IOpenDreamsHelper;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplate;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplateImpl;

/**
 * Starts one server for all the tests, as Server.main does, on a fresh data folder and a free
 * port, and gives them a CORBA client ORB of their own.
 */
public class TestServer {

	public static Path offers;
	public static int restPort;
	public static ORB clientORB;

	public static synchronized void start() throws Exception {
		// clientORB doubles as the started flag, and synchronized makes a concurrent caller wait
		// rather than start a second server.
		if (clientORB != null) {
			return;
		}
		Path dir = Files.createTempDirectory("zalvoza");
		offers = dir.resolve("offers");
		restPort = freePort();
		Path settings = writeSettings(dir, restPort);
		// Server.main runs on its own thread, so start goes on to poll whether main returns or
		// keeps running; an exception from main is only printed, and the wait below then runs out.
		new Thread(() -> {
			try {
				Server.main(new String[] { settings.toString() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// Polls every 100 ms, at most 200 times (about 20 s); if the server never comes up, the
		// loop simply ends and start still returns.
		for (int i = 0; i < 200 && !isUp(); i++) {
			Thread.sleep(100);
		}
		clientORB = ORB.init(new String[0], null);
	}

	/**
	 * Up means the REST port accepts a TCP connection and the OpenDreams IOR file has been
	 * written; the socket is opened only to probe the port and is closed at once.
	 */
	private static boolean isUp() {
		try (Socket socket = new Socket("127.0.0.1", restPort)) {
			return Files.exists(offers.resolve("opendreams_v2_0.ior"));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the file Server.main reads: three users, data and offers folders under dir, two SGAs
	 * (sga1 with 2 processors and 4096 memory, sga2 with 1 and 2048) and alice as the caller. The
	 * restart test reuses it with its own folder and port.
	 */
	public static Path writeSettings(Path dir, int port) throws IOException {
		Properties settings = new Properties();
		settings.setProperty("zalvoza.users", "admin,alice,bob");
		settings.setProperty("zalvoza.data.dir", dir.resolve("data").toString());
		settings.setProperty("zalvoza.rest.port", Integer.toString(port));
		settings.setProperty("zalvoza.sgas", "sga1:2:4096,sga2:1:2048");
		settings.setProperty("openbus.offers.dir", dir.resolve("offers").toString());
		settings.setProperty("openbus.caller", "alice");
		settings.setProperty("OAIAddr", "127.0.0.1");
		Path file = dir.resolve("zalvoza.properties");
		try (Writer writer = new FileWriter(file.toFile())) {
			settings.store(writer, null);
		}
		return file;
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is read and released before the server
	 * binds it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Reads the IOR string published in offersDir and narrows it through the shared client ORB, so
	 * start must have run first.
	 */
	public static IOpenDreams openDreams(Path offersDir) throws IOException {
		String ior = Files.readString(offersDir.resolve("opendreams_v2_0.ior"));
		return IOpenDreamsHelper.narrow(clientORB.string_to_object(ior));
	}

	/**
	 * One slot and 100 of memory fit within either configured SGA, so each job built here can be
	 * placed; the description repeats the command.
	 */
	public static OpenDreamsJobTemplate template(String project, String command, String... args) {
		OpenDreamsJobTemplate jt = new OpenDreamsJobTemplateImpl();
		jt.remoteCommand = command;
		jt.args = args;
		jt.minSlots = 1;
		jt.minPhysMemory = 100;
		jt.description = command;
		jt.project = project;
		return jt;
	}
}
