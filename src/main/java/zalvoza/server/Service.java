package zalvoza.server;

/**
 * Holds the id of the user on whose behalf the current thread works.
 */
public class Service {

	/**
	 * One value per thread, so concurrent calls never see each other's user id.
	 */
	private static final ThreadLocal<Object> userId = new ThreadLocal<Object>();

	public static void setUserId(Object id) {
		userId.set(id);
	}

	public static Object getUserId() {
		return userId.get();
	}
}
