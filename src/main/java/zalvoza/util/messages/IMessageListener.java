/*
 * Receives one or more messages in one call and may throw any exception.
 */
package zalvoza.util.messages;

public interface IMessageListener {

	void onMessagesReceived(Message... messages) throws Exception;
}
