/*
 * Runs a failing job as alice through OpenDreams and checks that its end notification, cmdtmt,
 * reaches alice's notification-center socket with its ids, project and exit code. bob must receive
 * nothing but history frames, and alice reconnecting must get a history that includes the job.
 */
package zalvoza.server.services.restservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalvoza.TestServer;
import zalvoza.TestSocket;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import tecgraf.openbus.DRMAA.v2_0.Job;

class ZalvoZaNotificationCenterTest {

	@Test
	void aCommandEndReachesItsOwnerAndItsHistory() throws Exception {
		TestServer.start();
		TestSocket alice = TestSocket.connect("/notificationcenter", "{\"login\":\"alice\"}");
		TestSocket bob = TestSocket.connect("/notificationcenter", "{\"login\":\"bob\"}");
		Job job = TestServer.openDreams(TestServer.offers).createJobSession("nc", "c")
				.runJob(TestServer.template("proj", "sh", "-c", "exit 2"));

		// projectId joins the owner and the template's project, giving alice/proj, while project
		// holds the bare name.
		JSONObject content = alice.next("cmdtmt").getJSONObject("content");
		assertEquals(job.jobId(), content.get("commandId"));
		assertEquals("alice/proj", content.get("projectId"));
		assertEquals(2, content.get("exitCode"));
		assertEquals("proj", content.get("project"));
		assertEquals("alice", content.get("user"));
		// bob gets at most the history of his own commands, not alice's command end.
		for (JSONObject message; (message = bob.received.poll(500, TimeUnit.MILLISECONDS)) != null;) {
			// The loop ends only after 500 ms with no frame.
			assertEquals("nhist", message.get("type"));
		}

		alice.close();
		// Waits for the close to complete so the reconnect starts only after the old socket is
		// gone.
		alice.closed.get(5, TimeUnit.SECONDS);
		TestSocket again = TestSocket.connect("/notificationcenter", "{\"login\":\"alice\"}");
		assertTrue(again.next("nhist").getString("content").contains(job.jobId()));
		again.close();
		bob.close();
	}
}
