/*
 * Creates status messages from given values or by reading them back from a crypto cookie, and
 * clears such cookies, all through the one injected CryptoCookies. Reading expects the keys t, c,
 * i and p written by StatusMessageImpl.add.
 */
package oracle.dbtools.http.cookies.messages;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(StatusMessages.class)
public class StatusMessagesProvider implements StatusMessages {
	
	private final CryptoCookies cookies;
	
	@Inject
	StatusMessagesProvider(final CryptoCookies cookies) {
		this.cookies = cookies;
	}
	
	@Override
	public void clear(HttpServletRequest request, HttpServletResponse response, String cookie) {
		cookies.clear(request, response, cookie);
	}

	@Override
	public StatusMessage message(HttpServletRequest request, String cookie) {
		final MultiAssociativeArray<String,String> values = cookies.get(request, cookie);
		if (null == values) {
			return null;
		} else {
			// Enum.valueOf throws if t is missing or is not one of INFO, WARN, ERROR or SUCCESS,
			// so a cookie that decodes but holds another type name fails here instead of giving
			// null.
			StatusMessage.StatusType type = StatusMessage.StatusType.valueOf(values.get("t"));
			String messageClass = values.get("c");
			String messageId = values.get("i");
			Iterable<String> parameters = values.values("p");
			return new StatusMessageImpl(cookies, type, messageClass, messageId, parameters);
		}
	}

	@Override
	public StatusMessage message(final StatusMessage.StatusType type, final Class<?> messageClass, final String messageId, final String... parameters) {
		return new StatusMessageImpl(cookies, type, messageClass, messageId, parameters);
	}

}
