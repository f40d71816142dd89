/*
 * Starts one Grizzly HTTP server with websocket support and binds the two websocket applications
 * to their paths before accepting connections.
 */
package zalvoza.server.services.restservice;

import zalvoza.server.services.restservice.websocket.messenger.ZalvoZaMessenger;
import zalvoza.server.services.restservice.websocket.notificationcenter.ZalvoZaNotificationCenter;

import java.io.IOException;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketEngine;

/**
 * Serves the messenger (/messenger) and the notification center (/notificationcenter) websockets
 * on zalvoza.rest.port.
 */
public class RestService {

	private static RestService instance;

	public static synchronized RestService getInstance() {
		if (instance == null) {
			instance = new RestService();
		}
		return instance;
	}

	public void start() throws IOException {
		// Listens on zalvoza.rest.port, 8080 when unset; a non-numeric value makes parseInt throw
		// and startup fails.
		HttpServer server = HttpServer.createSimpleServer(null,
				Integer.parseInt(System.getProperty("zalvoza.rest.port", "8080")));
		for (NetworkListener listener : server.getListeners()) {
			// Each listener needs the add-on, or websocket upgrade requests are not handled on it.
			listener.registerAddOn(new WebSocketAddOn());
		}
		WebSocketEngine.getEngine().register("", "/messenger", new ZalvoZaMessenger());
		WebSocketEngine.getEngine().register("", "/notificationcenter", new ZalvoZaNotificationCenter());
		// Started last, so both applications are registered before any connection arrives.
		server.start();
	}
}
