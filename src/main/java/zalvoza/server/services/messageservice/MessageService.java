package zalvoza.server.services.messageservice;

import zalvoza.server.Server;
import zalvoza.util.messages.IMessageFilter;
import zalvoza.util.messages.IMessageListener;
import zalvoza.util.messages.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Delivers messages to the server's listeners, on the sender's thread and in registration order,
 * and queues messages for users until their clients receive them.
 */
public class MessageService {

	private static MessageService instance;

	/**
	 * Both maps share the listener's id; they are set and cleared together, so each listener has
	 * its filter.
	 */
	private final Map<Serializable, IMessageListener> listeners = new LinkedHashMap<Serializable, IMessageListener>();
	private final Map<Serializable, IMessageFilter> filters = new LinkedHashMap<Serializable, IMessageFilter>();
	private final Map<String, List<Message>> userQueues = new LinkedHashMap<String, List<Message>>();

	public static synchronized MessageService getInstance() {
		if (instance == null) {
			instance = new MessageService();
		}
		return instance;
	}

	public synchronized Serializable setServerMessageListener(IMessageListener listener, IMessageFilter filter) {
		// A random UUID string, so registrations do not share ids.
		String id = UUID.randomUUID().toString();
		listeners.put(id, listener);
		filters.put(id, filter);
		return id;
	}

	public synchronized void clearServerMessageListener(Serializable id) {
		listeners.remove(id);
		filters.remove(id);
	}

	/**
	 * Listeners are called under the lock, so a listener set meanwhile waits until the message has
	 * been handed on, and then finds what the earlier listeners did with it (a job's end recorded).
	 */
	public synchronized void sendToServer(Message message) {
		// Every filter is asked before any listener runs, so a listener's effects cannot change
		// which listeners get the message.
		List<IMessageListener> accepting = new ArrayList<IMessageListener>();
		for (Serializable id : listeners.keySet()) {
			if (filters.get(id).accept(message)) {
				accepting.add(listeners.get(id));
			}
		}
		for (IMessageListener listener : accepting) {
			// A failing listener is logged and skipped; the later ones still get the message.
			try {
				listener.onMessagesReceived(message);
			} catch (Exception e) {
				Server.logSevereMessage("Erro ao entregar mensagem ao servidor", e);
			}
		}
	}

	public synchronized void send(Message message, String[] users) {
		for (String user : users) {
			// The same message instance is queued for each user; a user named twice gets it twice.
			userQueues.computeIfAbsent(user, u -> new LinkedList<Message>()).add(message);
		}
	}

	public synchronized Message[] receive(String user) {
		// Removing the queue hands each message to one receive call only; a user with nothing
		// queued gets an empty array.
		List<Message> queue = userQueues.remove(user);
		return queue == null ? new Message[0] : queue.toArray(new Message[0]);
	}
}
