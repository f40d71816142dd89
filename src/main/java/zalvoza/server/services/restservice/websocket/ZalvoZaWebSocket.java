/*
 * Extends the Grizzly default socket to carry a random id, the authenticated user, the project
 * that user currently has open and the creation time. The user is resolved from the request's
 * cookies while the socket is constructed, so construction fails when no user can be found.
 */
package zalvoza.server.services.restservice.websocket;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;
import java.util.logging.Logger;

import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DefaultWebSocket;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocketListener;

public class ZalvoZaWebSocket extends DefaultWebSocket {

	private static final Logger logger = Grizzly.logger(ZalvoZaWebSocket.class);
	private volatile String id = UUID.randomUUID().toString();
	private volatile User user;
	private volatile Project project;
	private volatile long timestamp = System.currentTimeMillis();

	public ZalvoZaWebSocket(ProtocolHandler protocolHandler,
	        HttpRequestPacket request, WebSocketListener... listeners)
	        throws UnsupportedEncodingException {
		super(protocolHandler, request, listeners);
		this.user = this.authenticate(request);
	}

	/**
	 * URL-decodes the whole cookie header, splits it on semicolons and parses each piece that is
	 * valid JSON as a user; when several pieces qualify, the last one wins. If no such piece
	 * exists, or the chosen one has no login key, it throws.
	 */
	private User authenticate(HttpRequestPacket request)
	        throws UnsupportedEncodingException, IllegalArgumentException {
		String[] cookies = URLDecoder.decode(request.getHeader("cookie"), "UTF-8").split(";");
		User user = null;
		for (String cookie : cookies) {
			if (WebSocketUtils.isJSONValid(cookie))
				user = new User(cookie);
		}
		if(user != null && user.has("login"))
			return user;
		else
			throw new IllegalArgumentException("User login is required for websocket authentication");
	}

	public String getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
