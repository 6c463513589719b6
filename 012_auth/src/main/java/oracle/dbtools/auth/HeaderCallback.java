package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

/**
 * Asks for the value of the named request header.
 */
public class HeaderCallback implements Callback {

	private final String name;
	private String value;

	public HeaderCallback(final Object name) {
		this.name = name.toString();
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
