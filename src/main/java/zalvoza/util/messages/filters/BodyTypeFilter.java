package zalvoza.util.messages.filters;

import zalvoza.util.messages.IMessageFilter;
import zalvoza.util.messages.Message;

/**
 * Accepts the messages whose body is of the given type.
 */
public class BodyTypeFilter implements IMessageFilter {

	private Class<?> bodyType;

	public BodyTypeFilter(Class<?> bodyType) {
		this.bodyType = bodyType;
	}

	@Override
	public boolean accept(Message message) {
		// isInstance also accepts subclasses, and a null body is always rejected.
		return bodyType.isInstance(message.getBody());
	}
}
