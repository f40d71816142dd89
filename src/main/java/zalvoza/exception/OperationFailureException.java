/*
 * Checked exception with only a message, e.g. when the ORB has not been started.
 */
package zalvoza.exception;

public class OperationFailureException extends Exception {

	public OperationFailureException(String message) {
		super(message);
	}
}
