/*
 * Name, interface id and servant of one facet; OpenBusService.start turns the servant into a
 * reference and publishes it on the bus under the name.
 */
package zalvoza.server.services.openbusservice;

import org.omg.PortableServer.Servant;

public class OpenBusServiceFacet {

	private String name;
	private String interfaceId;
	private Servant servant;

	public OpenBusServiceFacet(String name, String interfaceId, Servant servant) {
		this.name = name;
		this.interfaceId = interfaceId;
		this.servant = servant;
	}

	public String getName() {
		return name;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public Servant getServant() {
		return servant;
	}
}
