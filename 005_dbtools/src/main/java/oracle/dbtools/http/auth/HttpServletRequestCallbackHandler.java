/*
 * Supplies a servlet request to authentication callbacks that ask for one, and handle reports
 * through its boolean whether it answered a callback.
 */
package oracle.dbtools.http.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;

/**
 * Answers {@link HttpServletRequestCallback}s with the request given at construction, redirecting other callbacks
 * to the parent.
 */
class HttpServletRequestCallbackHandler extends CallbackHandlerBase {

	HttpServletRequestCallbackHandler(HttpServletRequest request, CallbackHandler parent) {
		super(parent);
		this.request = request;
	}

	@Override
	protected boolean handle(Callback callback) {
		// Only this callback type is answered; any other yields false, so it is left unhandled
		// here.
		if (callback instanceof HttpServletRequestCallback) {
			((HttpServletRequestCallback) callback).setRequest(request);
			return true;
		}
		return false;
	}

	private final HttpServletRequest request;
}
