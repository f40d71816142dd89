/*
 * Checks logins against the comma-separated zalvoza.users property and tracks the logged-in users
 * in login order.
 */
package zalvoza.server.services.loginservice;

import zalvoza.logic.UserOutline;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The registered users (zalvoza.users) and those whose clients are logged in.
 */
public class LoginService {

	private static LoginService instance;

	private final Set<String> loggedUsers = new LinkedHashSet<String>();

	public static synchronized LoginService getInstance() {
		if (instance == null) {
			instance = new LoginService();
		}
		return instance;
	}

	public boolean isUser(String login) {
		// The list is read again on each call and is not trimmed: with "u1, u2" the login u2 does
		// not match, only " u2" does.
		return Arrays.asList(System.getProperty("zalvoza.users", "").split(",")).contains(login);
	}

	public synchronized boolean login(String login) {
		// False when the login is not registered or is already logged in, since add rejects
		// duplicates.
		return isUser(login) && loggedUsers.add(login);
	}

	public synchronized void logout(String login) {
		loggedUsers.remove(login);
	}

	public synchronized UserOutline[] getLoggedUsers() {
		return loggedUsers.stream().map(UserOutline::new).toArray(UserOutline[]::new);
	}
}
