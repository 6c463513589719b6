/*
 * Lets a callback handler hand the current HTTP request to an authenticator.
 */
package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Asks for the HTTP request being authenticated.
 */
public class HttpServletRequestCallback implements Callback {

	/**
	 * Stays null until a handler sets it.
	 */
	private HttpServletRequest request;

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(final HttpServletRequest request) {
		this.request = request;
	}
}
