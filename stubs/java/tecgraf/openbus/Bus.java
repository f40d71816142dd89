// Stand-in for the OpenBus bus: a facet's offer is published by writing its IOR to
// <openbus.offers.dir>/<facet name>.ior, where clients read it, and every caller's login is the
// one set in openbus.caller. The file is written whole before it appears, so no client reads half an IOR.
package tecgraf.openbus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Bus {

	public static void publish(String facetName, String ior) throws IOException {
		Path dir = Paths.get(System.getProperty("openbus.offers.dir", "offers"));
		Files.createDirectories(dir);
		Path written = Files.writeString(dir.resolve(facetName + ".ior.tmp"), ior);
		Files.move(written, dir.resolve(facetName + ".ior"), StandardCopyOption.ATOMIC_MOVE);
	}

	public static String callerLogin() {
		return System.getProperty("openbus.caller");
	}
}
