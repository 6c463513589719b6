/*
 * Holds a cookie's name and value as given, unchecked, and renders them as name=value, so a null
 * value prints as null.
 */
package oracle.dbtools.http.cookies;

/**
 * A cookie read from a request.
 */
class HttpCookieImpl implements HttpCookie {

	HttpCookieImpl(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String value() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

	private final String name;
	private final String value;
}
