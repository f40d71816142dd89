/*
 * Entry point: the settings are merged into the System properties first, because the services
 * started afterwards read their configuration from there; then the bus and websocket services
 * start and the main thread is handed to the ORB.
 */
package zalvoza.server;

import zalvoza.server.services.openbusservice.OpenBusService;
import zalvoza.server.services.opendreamsservice.opendreams.v2_0.OpenDreamsServiceOffer;
import zalvoza.server.services.restservice.RestService;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the server: loads the settings file (args[0], else zalvoza.properties) into the System
 * properties, publishes the OpenDreams offer through the bus and serves the websockets.
 */
public class Server {

	private static final Logger logger = Logger.getLogger(Server.class.getName());

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "zalvoza.properties")) {
			settings.load(reader);
		}
		// Merged, not replaced: properties given with -D stay unless the file defines the same
		// key.
		System.getProperties().putAll(settings);

		OpenBusService.getInstance().start(new OpenDreamsServiceOffer());
		RestService.getInstance().start();
		System.out.println("ZalvoZa server is up");
		// run blocks here, serving CORBA requests until the ORB shuts down.
		OpenBusService.getInstance().getORB().run();
	}

	public static void logSevereMessage(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public static void logWarningMessage(String message) {
		logger.warning(message);
	}

	public static void logFineMessage(String message) {
		logger.fine(message);
	}
}
