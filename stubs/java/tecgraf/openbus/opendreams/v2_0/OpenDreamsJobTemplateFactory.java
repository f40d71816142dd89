// Stand-in for the OpenBus OpenDreams SDK: reads an OpenDreamsJobTemplate valuetype off the wire.
package tecgraf.openbus.opendreams.v2_0;

import java.io.Serializable;

import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA.portable.ValueFactory;

public class OpenDreamsJobTemplateFactory implements ValueFactory {

	@Override
	public Serializable read_value(InputStream is) {
		return is.read_value(new OpenDreamsJobTemplateImpl());
	}
}
