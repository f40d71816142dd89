/*
 * Wraps a project's JSON record as a JSONObject, with key-name constants, typed getters and
 * setters, and a check that decides whether a given user may see the project. isVisible combines
 * the visibility string with isOwner and isMember, which compare logins against the nested owner
 * object and the members array. The getters read required keys, so a record that lacks one throws
 * a JSONException from org.json.
 */
package zalvoza.server.services.restservice.websocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project extends JSONObject {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String OWNER = "owner";
    public static final String EDITABLE = "editable";
    public static final String MODIFIED = "modified";
    public static final String CREATED = "created";
    public static final String TYPE = "type";
    public static final String VISIBILITY = "visibility";
    public static final String VISIBILITY_PRIVATE = "private";
    public static final String VISIBILITY_PUBLIC_RO = "public_ro";
    public static final String VISIBILITY_PUBLIC_RW = "public_rw";
    public static final String VISIBILITY_SELECTIVE = "selective";
    public static final String MEMBERS = "members";

    public Project(final String source) throws JSONException {
        super(source);
    }

    /**
     * Re-parses the source's text, so the new project holds its own copy and later changes to
     * either object do not reach the other.
     */
    public Project(final JSONObject json) {
        super(json.toString());
    }

    /**
     * Admins see every project, private ones are seen only by their owner, selective ones by the
     * owner or a listed member, and both public kinds by everyone. Any other visibility string
     * yields false, so an unknown value hides the project from all but admins.
     */
    public Boolean isVisible(User user) {
        if (user.isAdmin()) return true;

        if (getVisibility().equals(VISIBILITY_PRIVATE)) return isOwner(user);

        if (getVisibility().equals(VISIBILITY_SELECTIVE))
            return isOwner(user) || isMember(user);

        return getVisibility().equals(VISIBILITY_PUBLIC_RW)
                || getVisibility().equals(VISIBILITY_PUBLIC_RO);
    }

    public Boolean isOwner(User user) {
        return user.getLogin().equals(getOwner().getLogin());
    }

    /**
     * Scans the members array for an object whose login field equals the user's login; an empty
     * array means no one is a member.
     */
    public Boolean isMember(User user) {
        String login = user.getLogin();
        for (int i = 0; i < this.getMembers().length(); i++) {
            if(login.equals(this.getMembers().getJSONObject(i).get("login"))) return true;
        }
        return false;
    }

    public String getId() {
        return this.getString(ID);
    }

    public void setId(String id) {
        this.put(ID, id);
    }

    public String getName() {
        return this.getString(NAME);
    }

    public void setName(String name) {
        this.put(NAME, name);
    }

    public User getOwner() {
        return new User(this.getJSONObject(OWNER));
    }

    public void setOwner(User owner) {
        this.put(OWNER, owner);
    }

    public String getVisibility() {
        return this.getString(VISIBILITY);
    }

    public void setVisibility(String visibility) {
        this.put(VISIBILITY, visibility);
    }

    public JSONArray getMembers() {
        return this.getJSONArray(MEMBERS);
    }

    public void setMembers(JSONArray members) {
        this.put(MEMBERS, members);
    }
}
