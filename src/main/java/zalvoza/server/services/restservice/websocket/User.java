/*
 * JSON object describing a user by its login; the login admin marks the administrator.
 */
package zalvoza.server.services.restservice.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends JSONObject {

    public static final String LOGIN = "login";
    public static final String ADMIN_LOGIN = "admin";

    public User(final String source) throws JSONException {
        super(source);
    }

    public User(final JSONObject json) {
        super(json.toString());
    }

    public String getLogin() {
        // getString throws JSONException when login is absent, and so does isAdmin.
        return this.getString(LOGIN);
    }

    public boolean isAdmin() {
        return ADMIN_LOGIN.equals(getLogin());
    }
}
