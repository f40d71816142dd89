/*
 * Serializable value holding a sender, a text content and two flags; each field is set once in the
 * constructor and only read afterwards, since the class has no setters.
 */
package zalvoza.logic;

import java.io.Serializable;

/**
 * A notification sent by a user to another user.
 */
public class UserNotification implements Serializable {

	private String sender;
	private String content;
	private boolean important;
	private boolean volatileNotification;

	public UserNotification(String sender, String content, boolean important, boolean volatileNotification) {
		this.sender = sender;
		this.content = content;
		this.important = important;
		this.volatileNotification = volatileNotification;
	}

	public String getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public boolean isImportant() {
		return important;
	}

	public boolean isVolatileNotification() {
		return volatileNotification;
	}
}
