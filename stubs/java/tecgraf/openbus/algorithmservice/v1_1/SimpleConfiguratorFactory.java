// Stand-in for the OpenBus algorithm service SDK: reads a SimpleConfigurator valuetype off the wire.
package tecgraf.openbus.algorithmservice.v1_1;

import java.io.Serializable;

import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA.portable.ValueFactory;

public class SimpleConfiguratorFactory implements ValueFactory {

	@Override
	public Serializable read_value(InputStream is) {
		return is.read_value(new SimpleConfigurator() {});
	}
}
