/*
 * Runs the notification WebSocket endpoint, which reports finished commands to the user who issued
 * them. A listener registered with the message service in the constructor receives each
 * CommandNotification, turns it into JSON, stores it in that user's bounded history and pushes it
 * to that user's open socket. Sockets are kept one per login in a static map. Histories are keyed
 * the same way but outlive the sockets, so a user who reconnects gets the stored items on connect.
 * Incoming client text is only logged.
 */
package zalvoza.server.services.restservice.websocket.notificationcenter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.EvictingQueue;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.CommandNotification;
import zalvoza.server.services.commandpersistenceservice.CommandPersistenceService;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.restservice.websocket.ZalvoZaWebSocket;
import zalvoza.util.messages.IMessageListener;
import zalvoza.util.messages.Message;
import zalvoza.util.messages.filters.BodyTypeFilter;

import java.io.Serializable;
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

public class ZalvoZaNotificationCenter extends WebSocketApplication {

    private static final Logger logger = Grizzly.logger(ZalvoZaNotificationCenter.class);
    private static final int NOTIFICATION_HISTORY_MAX_SIZE = 20;
    private static ConcurrentHashMap<String, ZalvoZaWebSocket> connections = new ConcurrentHashMap<>();
    /**
     * One queue of up to 20 notifications per login, and the oldest entry is dropped when a queue
     * is full. Readers and writers lock the individual queue.
     */
    private static ConcurrentHashMap<String, EvictingQueue<JSONObject>> notifications = new ConcurrentHashMap<>();
    private final Broadcaster broadcaster = new OptimizedBroadcaster();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * The constructor sets this to omit null fields, so absent notification fields do not appear
     * as nulls in the JSON sent out.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public ZalvoZaNotificationCenter() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Pings every connected socket with an empty payload, starting at once and then every 60
        // seconds.
        scheduler.scheduleAtFixedRate(() -> connections.values().forEach(ws -> ws.sendPing(new byte[0])), 0, 60, TimeUnit.SECONDS);
        setOnJobTerminateListener();
    }

    @Override
    public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
        System.out.println("ZalvoZaNotificationCenter: Creating socket");
        try {
            ZalvoZaWebSocket ws = new ZalvoZaWebSocket(handler, request, listeners);
            // A second socket for a login that is already connected is refused with null, as is
            // any socket whose authentication throws.
            if (connections.containsKey(ws.getUser().getLogin())) {
                return null;
            }
            connections.put(ws.getUser().getLogin(), ws);
            // putIfAbsent keeps an existing history, so items gathered while the user was away
            // survive the new connection.
            notifications.putIfAbsent(ws.getUser().getLogin(), EvictingQueue.create(NOTIFICATION_HISTORY_MAX_SIZE));
            return ws;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onConnect(WebSocket ws) {
        System.out.println("onConnect");
        String user = ((ZalvoZaWebSocket)ws).getUser().getLogin();
        // Sends the history only when the user has a non-empty queue, which also guarantees the
        // queue exists before createNotificationHistoryMessage locks it.
        if (notifications.containsKey(user) && notifications.get(user).size() > 0)
            ws.send(createNotificationHistoryMessage(user).toString());
    }

    public void onMessage(WebSocket ws, String json) {
        System.out.println("onMessage: " + json);
    }

    public void onClose(WebSocket ws, DataFrame frame) {
        System.out.println("onClose " + frame.toString());
        // Only the socket is removed, and the login's history stays for the next connection.
        connections.remove(((ZalvoZaWebSocket) ws).getUser().getLogin());
    }

    @Override
    public void onPing(WebSocket ws, byte[] bytes) {
        super.onPing(ws, bytes);
        System.out.println("onPing");
    }

    @Override
    public void onPong(WebSocket ws, byte[] bytes) {
        super.onPong(ws, bytes);
        System.out.println("ZalvoZaNotificationCenter: onPong");
    }

    @Override
    protected boolean onError(WebSocket ws, Throwable t) {
        return super.onError(ws, t);
    }

    private void setOnJobTerminateListener() {
        System.out.println("setOnJobTerminateListener");
        // A BodyTypeFilter for CommandNotification is registered along with the listener, and the
        // instanceof check below still skips any other body. Each message is handled in its own
        // try, so one failure is printed and the rest of the batch still runs.
        MessageService.getInstance().setServerMessageListener((IMessageListener & Serializable) messages -> {
            for (Message message : messages) {
                try {
                    System.out.println(message.getBody().getClass().getSimpleName() + ": " + message.getBody());
                    if (message.getBody() instanceof CommandNotification) {
                        CommandNotification commandNotification = (CommandNotification) message.getBody();
                        JSONObject content = new JSONObject(mapper.writeValueAsString(commandNotification));
                        // Takes the second slash-separated segment of projectId, so "ws/demo"
                        // gives "demo". An id without a slash throws, and that message is skipped.
                        String project = content.getString("projectId").split("/")[1];
                        content.put("project", project);
                        CommandInfo commandInfo = CommandPersistenceService.getInstance().getCommandInfo(commandNotification.getProjectId(), commandNotification.getCommandId().toString());
                        // The owning user comes from the persisted command info, looked up by the
                        // original projectId and the command id. Its string form is both the
                        // history key and the login that receiving sockets must match.
                        String user = commandInfo.getUserId().toString();
                        content.put("user", user);
                        zalvoza.server.services.restservice.websocket.Message commandTerminate = createCommandTerminateMessage(content);
                        // Kept in the owner's history even while no socket of theirs is open.
                        EvictingQueue<JSONObject> userNotifications = notifications.computeIfAbsent(user, login -> EvictingQueue.create(NOTIFICATION_HISTORY_MAX_SIZE));
                        synchronized (userNotifications) {
                            userNotifications.add(content);
                        }
                        // Scans all connections rather than looking the user up directly, and
                        // sends to each socket whose login equals that user.
                        connections.values().forEach(ws -> {
                            if (ws.getUser().getLogin().equals(user)) {
                                ws.send(commandTerminate.toString());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new BodyTypeFilter(CommandNotification.class));
    }

    private zalvoza.server.services.restservice.websocket.Message createCommandTerminateMessage(JSONObject content) throws JsonProcessingException {
        zalvoza.server.services.restservice.websocket.Message commandTerminate = new zalvoza.server.services.restservice.websocket.Message();
        commandTerminate.setType("cmdtmt");
        commandTerminate.setContent(content);
        return commandTerminate;
    }

    /**
     * Expects a queue to exist for the user. The content is the array's JSON text, not a nested
     * array, so the receiver parses it again.
     */
    private zalvoza.server.services.restservice.websocket.Message createNotificationHistoryMessage(String user) {
        JSONArray jsonArray = new JSONArray();
        EvictingQueue<JSONObject> userNotifications = notifications.get(user);
        synchronized (userNotifications) {
            userNotifications.forEach(jsonArray::put);
        }
        zalvoza.server.services.restservice.websocket.Message history = new zalvoza.server.services.restservice.websocket.Message();
        history.setType("nhist");
        history.setContent(jsonArray.toString());
        return history;
    }
}
