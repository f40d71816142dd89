/*
 * A predicate over messages: accept returns true for each one wanted.
 */
package zalvoza.util.messages;

public interface IMessageFilter {

	boolean accept(Message message);
}
