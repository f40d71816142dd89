/*
 * True only when the text parses as a JSON object; a JSON array such as [1] gives false.
 */
package zalvoza.server.services.restservice.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketUtils {

    public static boolean isJSONValid(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
