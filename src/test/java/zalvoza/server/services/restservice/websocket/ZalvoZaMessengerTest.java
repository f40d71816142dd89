/*
 * Drives the messenger websocket with several clients. Joining updates the online-user list, and a
 * duplicate login or a missing cookie gets the connection closed. Chat reaches the other users and
 * is queued for bob as a UserNotification, and a later joiner receives the chat history. Project
 * changes reach users according to the project's visibility, and leaving removes a user from the
 * list.
 */
package zalvoza.server.services.restservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalvoza.TestServer;
import zalvoza.TestSocket;
import zalvoza.logic.UserNotification;
import zalvoza.server.services.loginservice.LoginService;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.util.messages.Message;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZalvoZaMessengerTest {

	/**
	 * Builds a frame in the {type, content} shape that the messenger exchanges.
	 */
	static JSONObject message(String type, Object content) {
		return new JSONObject().put("type", type).put("content", content);
	}

	/**
	 * Builds project content owned by alice with the given visibility and member logins; the id
	 * depends only on the visibility.
	 */
	static JSONObject project(String visibility, String... members) {
		JSONArray memberList = new JSONArray();
		for (String member : members) {
			memberList.put(new JSONObject().put("login", member));
		}
		return new JSONObject().put("id", "p-" + visibility).put("name", "p").put("visibility", visibility)
				.put("owner", new JSONObject().put("login", "alice")).put("members", memberList);
	}

	@Test
	void messengerConnectsChatsChangesProjectAndCloses() throws Exception {
		TestServer.start();
		TestSocket alice = TestSocket.connect("/messenger", "{\"login\":\"alice\"}");
		assertNotNull(alice.next("ulupd"));
		assertNotNull(alice.next("chist"));
		TestSocket bob = TestSocket.connect("/messenger", "{\"login\":\"bob\"}");
		// The online list sits under an empty key in content; once bob joins it holds alice and
		// bob.
		assertEquals(2, alice.next("ulupd").getJSONObject("content").getJSONObject("").getJSONArray("users").length());
		// A second socket for a login that is already connected, and one with no cookie, must both
		// be closed by the server within five seconds.
		assertNotNull(TestSocket.connect("/messenger", "{\"login\":\"alice\"}").closed.get(5, TimeUnit.SECONDS));
		assertNotNull(TestSocket.connect("/messenger", null).closed.get(5, TimeUnit.SECONDS));

		LoginService.getInstance().login("bob");
		alice.send(message("chat", "hello"));
		assertEquals("hello", bob.next("chat").get("content"));
		assertEquals("alice", alice.next("chat").getJSONObject("user").get("login"));
		// The notification arrives asynchronously, so receive is polled at most 50 times, 100 ms
		// apart.
		Message[] queued = MessageService.getInstance().receive("bob");
		for (int i = 0; i < 50 && queued.length == 0; i++) {
			Thread.sleep(100);
			queued = MessageService.getInstance().receive("bob");
		}
		UserNotification notification = (UserNotification) queued[0].getBody();
		assertEquals("alice", notification.getSender());
		assertEquals("hello", notification.getContent());

		TestSocket admin = TestSocket.connect("/messenger", "{\"login\":\"admin\"}");
		// A client joining later gets the history as one string, which now contains the chat.
		assertTrue(admin.next("chist").getString("content").contains("hello"));
		// A private project change must still reach admin and the sender alice.
		alice.send(message("prchg", project("private")));
		assertNotNull(admin.next("prchg"));
		assertNotNull(alice.next("prchg"));
		// With selective visibility and bob listed as a member, bob receives the change.
		alice.send(message("prchg", project("selective", "bob")));
		assertEquals("selective", bob.next("prchg").getJSONObject("content").get("visibility"));
		// A prchg frame without content is passed on with null content.
		alice.send(new JSONObject().put("type", "prchg"));
		assertTrue(bob.next("prchg").isNull("content"));

		// Clearing drops the earlier ulupd frames, so the next one read is the update after bob
		// leaves, with alice and admin remaining.
		alice.received.clear();
		bob.close();
		JSONArray online = alice.next("ulupd").getJSONObject("content").getJSONObject("").getJSONArray("users");
		assertEquals(2, online.length());
		assertFalse(online.toString().contains("bob"));
		alice.close();
		admin.close();
	}
}
