/*
 * Serializable holder of a single login, built once and read through its getter.
 */
package zalvoza.logic;

import java.io.Serializable;

public class UserOutline implements Serializable {

	private String login;

	public UserOutline(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}
}
