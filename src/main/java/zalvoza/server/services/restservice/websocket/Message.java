/*
 * JSON object with typed accessors for the message type, the sending user and the content; the
 * type strings chat and prchg are the two kinds tested by isChat and isProjectChange.
 */
package zalvoza.server.services.restservice.websocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A websocket message: {"type": ..., "user": ..., "content": ...}.
 */
public class Message extends JSONObject {

    public static final String TYPE = "type";
    public static final String USER = "user";
    public static final String CONTENT = "content";
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_PROJECT_CHANGE = "prchg";

    public Message() {
        super();
    }

    public Message(final String source) throws JSONException {
        super(source);
    }

    public void setType(String type) {
        this.put(TYPE, type);
    }

    public void setUser(User user) {
        // The user is stored as a nested JSON object under user.
        this.put(USER, user);
    }

    public void setContent(Object content) {
        this.put(CONTENT, content);
    }

    /**
     * @return the content, or null when it is absent or null.
     */
    public Object getContent() {
        Object content = this.opt(CONTENT);
        // opt gives null for a missing key and JSONObject.NULL for an explicit null; both come
        // back as null.
        return JSONObject.NULL.equals(content) ? null : content;
    }

    public boolean isChat() {
        // optString does not throw when type is absent, so a message without a type is neither
        // chat nor project change.
        return TYPE_CHAT.equals(this.optString(TYPE));
    }

    public boolean isProjectChange() {
        return TYPE_PROJECT_CHANGE.equals(this.optString(TYPE));
    }
}
