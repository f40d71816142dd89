/*
 * Checks that a started server publishes a live CORBA object for each of its three facets and
 * accepts a notification-center websocket.
 */
package zalvoza.server;

import static org.junit.jupiter.api.Assertions.assertFalse;

import zalvoza.TestServer;
import zalvoza.TestSocket;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ServerTest {

	@Test
	void startPublishesTheThreeFacetsAndServesTheWebsockets() throws Exception {
		TestServer.start();
		for (String facet : new String[] { "opendreams_v2_0", "opendreams_algorithm_v1_1", "opendreams_servermonitor_v1_0" }) {
			String ior = Files.readString(TestServer.offers.resolve(facet + ".ior"));
			// _non_existent asks the remote object whether it is gone, so false means the IOR
			// reaches a live servant.
			assertFalse(TestServer.clientORB.string_to_object(ior)._non_existent(), facet);
		}
		TestSocket.connect("/notificationcenter", "{\"login\":\"admin\"}").close();
	}
}
