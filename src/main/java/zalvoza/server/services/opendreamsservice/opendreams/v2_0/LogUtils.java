package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

public class LogUtils {

	/**
	 * @return the message followed by the cause's class and message, for the CORBA exceptions
	 *         that reach the client.
	 */
	public static String formatMessage(Throwable t, String msg) {
		// Uses t's toString, e.g. "msg: java.lang.IllegalStateException: detail".
		return msg + ": " + t;
	}
}
