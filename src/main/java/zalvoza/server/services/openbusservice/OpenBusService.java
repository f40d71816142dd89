package zalvoza.server.services.openbusservice;

import zalvoza.exception.OperationFailureException;
import zalvoza.server.Service;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import tecgraf.openbus.Bus;

/**
 * Runs the ORB and publishes the offers' facets through the bus. A CORBA call's caller is known
 * between initZalvoZaAccess and finishZalvoZaAccess.
 */
public class OpenBusService {

	private static OpenBusService instance;

	private ORB orb;
	private POA rootPOA;

	public static synchronized OpenBusService getInstance() {
		if (instance == null) {
			instance = new OpenBusService();
		}
		return instance;
	}

	/**
	 * Inits the ORB with the System properties and publishes each offer's facets.
	 */
	public void start(OpenBusServiceOffer... offers) throws Exception {
		// The ORB settings come from the System properties filled in by Server.main.
		this.orb = ORB.init(new String[0], System.getProperties());
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		// The POA manager must be active before references are handed out, else requests to them
		// are held.
		poa.the_POAManager().activate();
		// Set only after activation, so getRootPOA never returns a POA whose manager is not yet
		// active.
		this.rootPOA = poa;
		for (OpenBusServiceOffer offer : offers) {
			// Factories are registered before the offer's facets are published, so its values can
			// be read once calls arrive.
			offer.registerFactories();
			for (OpenBusServiceFacet facet : offer.getFacets()) {
				Bus.publish(facet.getName(), orb.object_to_string(poa.servant_to_reference(facet.getServant())));
			}
		}
	}

	public ORB getORB() {
		return orb;
	}

	public POA getRootPOA() throws OperationFailureException {
		// Null until start has run.
		if (rootPOA == null) {
			throw new OperationFailureException("O ORB não foi iniciado");
		}
		return rootPOA;
	}

	/**
	 * @return the caller's login, which is also set as the thread's user id.
	 */
	public String initZalvoZaAccess() {
		String login = Bus.callerLogin();
		// Pair this with finishZalvoZaAccess in a finally; otherwise the id stays set for the
		// thread's next use.
		Service.setUserId(login);
		return login;
	}

	public void finishZalvoZaAccess() {
		Service.setUserId(null);
	}
}
