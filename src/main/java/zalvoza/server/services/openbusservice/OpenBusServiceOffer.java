package zalvoza.server.services.openbusservice;

import java.util.Properties;

/**
 * An offer published on the bus: its facets, its properties and the value factories its facets'
 * operations need.
 */
public interface OpenBusServiceOffer {

	OpenBusServiceFacet[] getFacets();

	Properties getProperties();

	/**
	 * Called by OpenBusService.start before any of the offer's facets is published.
	 */
	void registerFactories();
}
