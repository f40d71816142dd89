/*
 * Opens a websocket to the test server's REST port and collects what arrives. Text fragments are
 * joined until the last one, parsed as JSON and queued in received, while closed completes on a
 * close or an error. Tests read with next, which waits at most five seconds, or poll received
 * directly. TestServer.start must have run so that restPort is known.
 */
package zalvoza;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A web client's websocket to the test server, authenticated by its cookie.
 */
public class TestSocket implements WebSocket.Listener {

	public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
	public final CompletableFuture<String> closed = new CompletableFuture<String>();
	public WebSocket socket;
	private StringBuilder text = new StringBuilder();

	public static TestSocket connect(String path, String cookie) {
		TestSocket client = new TestSocket();
		WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
		if (cookie != null) {
			// The cookie is JSON such as {"login":"alice"}, URL-encoded; a null cookie sends no
			// Cookie header at all.
			builder.header("Cookie", URLEncoder.encode(cookie, StandardCharsets.UTF_8));
		}
		// join blocks until the handshake is done, so socket is set before connect returns.
		client.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + TestServer.restPort + path), client).join();
		return client;
	}

	/**
	 * A message can come in several fragments: text holds them until last is true, then it is
	 * parsed and reset for the next message.
	 */
	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		text.append(data);
		if (last) {
			received.add(new JSONObject(text.toString()));
			text = new StringBuilder();
		}
		// Requests one more frame; without this the listener gets no further messages.
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		closed.complete("close " + statusCode);
		return null;
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error) {
		// An error also completes closed, so a test waiting on it sees the error text instead of
		// hanging.
		closed.complete("error " + error);
	}

	/** The next message of that type, skipping others; null when none comes within 5 s. */
	public JSONObject next(String type) throws InterruptedException {
		// The deadline is fixed once, so skipped messages of other types use up the same five
		// seconds rather than restarting them.
		long end = System.currentTimeMillis() + 5000;
		for (JSONObject message; (message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (type.equals(message.optString("type"))) {
				return message;
			}
		}
		return null;
	}

	public void send(JSONObject message) {
		// join waits until the frame has been sent.
		socket.sendText(message.toString(), true).join();
	}

	public void close() {
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}
}
