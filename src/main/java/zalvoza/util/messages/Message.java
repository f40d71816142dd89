/*
 * Wraps a single serializable body so it can travel as a message.
 */
package zalvoza.util.messages;

import java.io.Serializable;

public class Message implements Serializable {

	private Serializable body;

	public Message(Serializable body) {
		this.body = body;
	}

	public Serializable getBody() {
		return body;
	}
}
