/*
 * Carries a cookie name to a callback handler, which stores that cookie's value for the
 * authenticator to read.
 */
package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

/**
 * Asks for the value of the named cookie.
 */
public class CookieCallback implements Callback {

	private final String name;
	/**
	 * Stays null until the handler sets it.
	 */
	private String value;

	public CookieCallback(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
