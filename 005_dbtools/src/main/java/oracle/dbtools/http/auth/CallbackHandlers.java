package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Create a decorator chain for delegate callbacks 
 * to delegates, requires that a request is present
 * for handling direct http request callbacks as well
 * as the cookies from the request.
 */
public abstract class CallbackHandlers implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		delegate.handle(callbacks);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CallbackHandlers [delegate=");
		builder.append(delegate);
		builder.append("]");
		return builder.toString();
	}

	protected CallbackHandlers(CallbackHandler delegate) {
		this.delegate = delegate;
	}

	protected static CallbackHandler handlers(HttpServletRequest request) {
		// Order matters: outer handlers answer first, unknown callbacks fall through inward, and
		// the request handler sits innermost so the cookie handler can find the request when
		// constructed.
		return new IdentityDomainCallbackHandler(new HttpHeaderHandler(new CookieHandler(new HttpServletRequestCallbackHandler(request, NO_CREDENTIALS_HANDLER))));
	}
	
	private final CallbackHandler delegate;
	/**
	 * All credential values are null, so requests carry no username or password by default.
	 */
	private static final UserNamePasswordHandler NO_CREDENTIALS_HANDLER = new UserNamePasswordHandler(null, null, null);
}
