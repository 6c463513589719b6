/*
 * Default HttpCookies implementation over the servlet cookie API. Reading a request cookie scans
 * every cookie with that name and rejects differing values. clear reuses that lookup, then writes
 * an empty, zero-age cookie through HttpResponseCookieBuilder, with its path set by forRequest.
 */
package oracle.dbtools.http.cookies;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class HttpCookiesProvider implements HttpCookies {

	@Inject
	public HttpCookiesProvider() {
	}
	
	@Override
	public void clear(HttpServletRequest request, HttpServletResponse response, String name) {
		boolean	existing;
		// Conflicting duplicates still count as an existing cookie, so they get cleared instead of
		// making clear throw.
		try {
			existing = cookie(request, name) != null;
		} catch (MultipleCookieValueException e) {
			existing = true;
		}
		if (existing) {
			HttpResponseCookie	cookie = (HttpResponseCookie)cookie(name).forRequest(request)
					.value("").maxAge(0L).build();
			cookie.add(response);
		}
	}
	
	@Override
	public HttpResponseCookie.Builder cookie(HttpCookie existing) {
		// Name and value are copied from any cookie. Domain, max age and path are copied only from
		// a response cookie, because a plain HttpCookie carries none.
		final HttpResponseCookie.Builder builder = new HttpResponseCookieBuilder();
		builder.name(existing.name());
		builder.value(existing.value());
		if (existing instanceof HttpResponseCookie) {
			final HttpResponseCookie responseCookie = (HttpResponseCookie)existing;
			builder.domain(responseCookie.domain());
			builder.maxAge(responseCookie.maxAge());
			builder.path(responseCookie.path());
		}
		return builder;
	}
	
	@Override
	public HttpCookie cookie(HttpServletRequest request, String name) throws MultipleCookieValueException {
		final Cookie[] requestCookies = request.getCookies();
		if (requestCookies == null) {
			return null;
		}
		Cookie match = null;
		for (Cookie cookie : requestCookies) {
			// name must not be null. Duplicates with equal values, e.g. two sid=abc, yield one
			// cookie; sid=abc alongside sid=xyz throws.
			if (name.equals(cookie.getName())) {
				if (match == null) {
					match = cookie;
				} else if (!java.util.Objects.equals(match.getValue(), cookie.getValue())) {
					throw new MultipleCookieValueException();
				}
			}
		}
		if (match == null) {
			return null;
		}
		return new HttpCookieImpl(match.getName(), match.getValue());
	}
	
	@Override
	public HttpResponseCookie.Builder cookie(String name) {
		return new HttpResponseCookieBuilder().name(name);
	}
}
