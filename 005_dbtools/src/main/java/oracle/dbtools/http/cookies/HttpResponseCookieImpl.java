/*
 * Builds the Set-Cookie header text from a cookie's name, value and optional attributes, and adds
 * it to a servlet response, with add relying on toString for the header value.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * A cookie to be set on a response, written as a Set-Cookie header. A negative max age gives a session cookie.
 */
class HttpResponseCookieImpl extends HttpCookieImpl implements HttpResponseCookie {

	HttpResponseCookieImpl(String name, String value, long maxAge, String domain, String path, SameSite sameSite) {
		super(name, value);
		this.maxAge = maxAge;
		this.domain = domain;
		this.path = path;
		this.sameSite = sameSite;
	}

	@Override
	public void add(HttpServletResponse response) {
		response.addHeader(HttpHeader.SET_COOKIE.text(), toString());
	}

	@Override
	public String domain() {
		return domain;
	}

	@Override
	public long maxAge() {
		return maxAge;
	}

	@Override
	public String path() {
		return path;
	}

	@Override
	public SameSite sameSite() {
		return sameSite;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		// A null value is written as empty, so a cookie named sid with no value gives sid=.
		b.append(name()).append('=').append(value() == null ? "" : value());
		if (maxAge >= 0) {
			b.append("; Max-Age=").append(maxAge);
		}
		if (domain != null) {
			b.append("; Domain=").append(domain);
		}
		if (path != null) {
			b.append("; Path=").append(path);
		}
		// HttpOnly is written on every cookie, whatever the other settings are.
		b.append("; HttpOnly");
		if (sameSite != null) {
			b.append("; SameSite=").append(sameSite.text());
			// A NONE same-site setting also adds the Secure flag right after the SameSite
			// attribute.
			if (sameSite == SameSite.NONE) {
				b.append("; Secure");
			}
		}
		return b.toString();
	}

	private final long maxAge;
	private final String domain;
	private final String path;
	private final SameSite sameSite;
}
