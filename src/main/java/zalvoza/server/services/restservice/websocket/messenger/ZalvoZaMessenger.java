/*
 * Runs the chat WebSocket endpoint, where each user login may hold one open socket, kept in a
 * static map shared by all instances. Every connection change pushes a per-project list of online
 * users to everyone. Incoming messages are either project changes, which update the sender's
 * socket and are relayed to users allowed to see the new project, or chat lines. Chat lines go
 * into a bounded shared history, get broadcast and are forwarded as notifications to every
 * logged-in user. New sockets receive the stored history right after connecting, and a scheduler
 * pings every socket each minute.
 */
package zalvoza.server.services.restservice.websocket.messenger;

import com.google.common.collect.EvictingQueue;

import zalvoza.logic.UserNotification;
import zalvoza.logic.UserOutline;
import zalvoza.server.services.loginservice.LoginService;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.restservice.websocket.ZalvoZaWebSocket;
import zalvoza.server.services.restservice.websocket.Message;
import zalvoza.server.services.restservice.websocket.Project;
import zalvoza.server.services.restservice.websocket.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.Broadcaster;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.OptimizedBroadcaster;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZalvoZaMessenger extends WebSocketApplication {

    private static final Logger logger = Grizzly.logger(ZalvoZaMessenger.class);
    private static final int MESSENGER_HISTORY_MAX_SIZE = 100;
    /**
     * Holds at most 100 chat messages, and adding to a full queue drops the oldest. Every read and
     * write locks the queue itself.
     */
    private static EvictingQueue<JSONObject> messages = EvictingQueue.create(MESSENGER_HISTORY_MAX_SIZE);
    private static ConcurrentHashMap<String, ZalvoZaWebSocket> connections = new ConcurrentHashMap<>();
    private final Broadcaster broadcaster = new OptimizedBroadcaster();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public ZalvoZaMessenger() {
	    // Starts at once and repeats every 60 seconds; each instance starts its own scheduler, but
	    // all of them ping the shared map.
	    scheduler.scheduleAtFixedRate(() -> connections.values().forEach(ws ->  ws.sendPing(new byte[0])), 0, 60, TimeUnit.SECONDS);
	}

	@Override
	public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
	    System.out.println("ZalvoZaMessenger: Creating socket");
	    try {
	        ZalvoZaWebSocket ws = new ZalvoZaWebSocket(handler, request, listeners);
	        // A login that already has an open socket is refused by returning null, and any
	        // exception, such as a failed cookie authentication, also ends in null.
	        if (connections.containsKey(ws.getUser().getLogin())) {
	            return null;
	        }
	        connections.put(ws.getUser().getLogin(), ws);
	        return ws;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	public void onConnect(WebSocket ws) {
        System.out.println("onConnect");
        // The new socket was registered in createSocket, so the broadcast user list already
        // includes it.
        broadcast(createUserListUpdateMessage(connections));
        ws.send(createMessengerHistoryMessage().toString());
    }

	public void onMessage(WebSocket websocket, String json) {
	    System.out.println("onMessage " + json);
	    try {
	        ZalvoZaWebSocket ws = (ZalvoZaWebSocket)websocket;
	        Message incomingMessage = new Message(json);
	        incomingMessage.setUser(ws.getUser());

	        if (incomingMessage.isProjectChange()) {
	            Object content = incomingMessage.getContent();
	            Project project = content != null ? new Project((JSONObject) content) : null;
	            // Stops when nothing changed: the same reference, which also covers both being
	            // null, or a project whose JSON content matches the current one.
	            if (project == ws.getProject() || project != null && project.similar(ws.getProject())) return;
	            ws.setProject(project);
	            connections.put(ws.getUser().getLogin(), ws);
	            Message projectChange = createProjectChangeMessage(ws.getUser(), ws.getProject());
	            // When a project is set, only users for whom it is visible hear about the change;
	            // clearing the project with null content is announced to everyone.
	            connections.forEach((userLogin, zalvoZaWebSocket) -> {
	                if (ws.getProject() != null) {
	                    if (ws.getProject().isVisible(zalvoZaWebSocket.getUser()))
	                        zalvoZaWebSocket.send(projectChange.toString());
	                } else {
	                    zalvoZaWebSocket.send(projectChange.toString());
	                }
	            });
	        } else if (incomingMessage.isChat()) {
	            synchronized (messages) {
	                messages.add(incomingMessage);
	            }
	            broadcast(incomingMessage);
	            // send message to all users notifications center
	            UserNotification userNotification = new UserNotification(ws.getUser().getLogin(), incomingMessage.getContent().toString(), false, false);
	            zalvoza.util.messages.Message zalvozaMessage = new zalvoza.util.messages.Message(userNotification);
	            // Takes the logged-in users from the login service and addresses one send to each
	            // login, so a user who is logged in but has no chat socket still gets the
	            // notification.
	            UserOutline[] loggedUsers = LoginService.getInstance().getLoggedUsers();
	            for (UserOutline loggedUser : loggedUsers) {
	                MessageService.getInstance().send(zalvozaMessage, new String[]{loggedUser.getLogin()});
	            }
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	@Override
	public void onPing(WebSocket ws, byte[] bytes) {
	    super.onPing(ws, bytes);
        System.out.println("onPing");
    }

	@Override
    public void onPong(WebSocket ws, byte[] bytes) {
        super.onPong(ws, bytes);
        System.out.println("ZalvoZaMessenger: onPong");
    }

	public void onClose(WebSocket ws, DataFrame frame) {
        System.out.println("onClose " + frame.toString());
        // The chat history is kept and only the connection is dropped, then the remaining users
        // get the refreshed list.
        connections.remove(((ZalvoZaWebSocket) ws).getUser().getLogin());
        broadcast(createUserListUpdateMessage(connections));
    }

	@Override
    protected boolean onError(WebSocket ws, Throwable t) {
	    System.out.println("onError " + t.getLocalizedMessage());
	    t.printStackTrace();
	    return super.onError(ws, t);
	}

	private void broadcast(Message message) {
	    System.out.println("Broadcasting " + message);
	    broadcaster.broadcast(connections.values(), message.toString());
	}

	/**
	 * Groups the connected users by their current project id, using the empty string for users
	 * with no project. For example, a and b on project p1 and c on none give
	 * {"p1":{"users":[a,b],"project":{...}},"":{"users":[c]}}; the empty-key entry has no project
	 * key because org.json drops a null value on put.
	 */
	public Message createUserListUpdateMessage(Map<String, ZalvoZaWebSocket> connections) {
	    Message usersOnline = new Message();
	    JSONObject projects = new JSONObject();
	    if (connections.size() > 0) {
	        connections.values().forEach(ws -> {
	            String currentProjectId = ws.getProject() != null ? ws.getProject().getId() : "";
	            if (projects.has(currentProjectId)) {
	                JSONObject currentProjectUsers = projects.getJSONObject(currentProjectId);
	                // put on the array appends in place and returns the same array, so storing it
	                // again just keeps the entry current.
	                currentProjectUsers.put("users", currentProjectUsers.getJSONArray("users").put(ws.getUser()));
	                projects.put(currentProjectId, currentProjectUsers);
	            } else {
	                JSONObject usersProject = new JSONObject();
	                usersProject.put("users", new JSONArray().put(ws.getUser()));
	                usersProject.put("project", ws.getProject());
	                projects.put(currentProjectId, usersProject);
	            }
	        });
        }
	    usersOnline.setType("ulupd");
	    usersOnline.setContent(projects);
	    return usersOnline;
	}

	public Message createProjectChangeMessage(User user, Project project) {
	    Message projectChange = new Message();
	    projectChange.setType("prchg");
	    projectChange.setUser(user);
	    projectChange.setContent(project);
	    return projectChange;
	}

	private Message createMessengerHistoryMessage() {
        JSONArray jsonArray = new JSONArray();
        synchronized (messages) {
            messages.forEach(jsonArray::put);
        }
        Message history = new Message();
        history.setType("chist");
        // The content is the array's JSON text rather than a nested array, so the receiver must
        // parse it a second time.
        history.setContent(jsonArray.toString());
        return history;
    }
}
