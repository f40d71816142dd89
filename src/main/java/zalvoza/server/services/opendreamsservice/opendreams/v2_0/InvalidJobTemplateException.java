package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

/**
 * Thrown when a job template is not an OpenDreamsJobTemplate.
 */
public class InvalidJobTemplateException extends Exception {

	/**
	 * Carries only a message; no underlying cause is kept.
	 */
	public InvalidJobTemplateException(String message) {
		super(message);
	}
}
