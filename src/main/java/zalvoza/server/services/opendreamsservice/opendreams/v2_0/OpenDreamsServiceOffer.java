/*
 * Exposes the OpenDreams server to OpenBus as three facets, each pairing a facet name, the IDL
 * repository id of its interface and a servant: a SessionManager, an AlgorithmService and a
 * ServerMonitor. registerFactories adds the ORB value factories that the job template and
 * configurator valuetypes need to be received.
 */
package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import zalvoza.server.services.openbusservice.OpenBusService;
import zalvoza.server.services.openbusservice.OpenBusServiceFacet;
import zalvoza.server.services.openbusservice.OpenBusServiceOffer;
import zalvoza.server.services.opendreamsservice.algorithm.v1_1.AlgorithmService;
import zalvoza.server.services.opendreamsservice.servermonitor.v1_0.ServerMonitor;

import java.util.Properties;

import org.omg.CORBA_2_3.ORB;

import tecgraf.openbus.algorithmservice.v1_1.AlgorithmServiceHelper;
import tecgraf.openbus.algorithmservice.v1_1.FlowConfiguratorFactory;
import tecgraf.openbus.algorithmservice.v1_1.FlowConfiguratorHelper;
import tecgraf.openbus.algorithmservice.v1_1.SimpleConfiguratorFactory;
import tecgraf.openbus.algorithmservice.v1_1.SimpleConfiguratorHelper;
import tecgraf.openbus.opendreams.v2_0.IOpenDreamsHelper;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplateFactory;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplateHelper;
import tecgraf.openbus.servermonitor.v1_0.IServerMonitorHelper;

public class OpenDreamsServiceOffer implements OpenBusServiceOffer {
	
	public OpenDreamsServiceOffer() {
	}
	
	
	@Override
	public OpenBusServiceFacet[] getFacets() {
		// Each call builds a new array with new servant instances, so calling it twice yields
		// distinct SessionManager, AlgorithmService and ServerMonitor objects.
		return new OpenBusServiceFacet[] {
			new OpenBusServiceFacet("opendreams_v2_0", IOpenDreamsHelper.id(), new SessionManager()),
			new OpenBusServiceFacet("opendreams_algorithm_v1_1", AlgorithmServiceHelper.id(), new AlgorithmService()),
			new OpenBusServiceFacet("opendreams_servermonitor_v1_0", IServerMonitorHelper.id(), new ServerMonitor())
		};
	}
	

	@Override
	public Properties getProperties() {
		return null;
	}
	
	@Override
	public void registerFactories() {
		// The cast to the CORBA 2.3 ORB is needed because register_value_factory is declared on
		// org.omg.CORBA_2_3.ORB, not on the base ORB.
		ORB orb = (ORB) OpenBusService.getInstance().getORB();
		// The ORB picks a factory by repository id when unmarshalling a valuetype; without this
		// one, OpenDreamsJobTemplate arguments such as the template given to runJob could not be
		// unmarshalled.
		orb.register_value_factory(OpenDreamsJobTemplateHelper.id(), new OpenDreamsJobTemplateFactory());
		orb.register_value_factory(SimpleConfiguratorHelper.id(), new SimpleConfiguratorFactory());
		orb.register_value_factory(FlowConfiguratorHelper.id(), new FlowConfiguratorFactory());
	}

}
