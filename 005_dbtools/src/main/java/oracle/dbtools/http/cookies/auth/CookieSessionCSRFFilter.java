/*
 * Servlet filter that builds a CookieSessionValidator for each request over the request-scoped
 * Sessions. When the session cookie validates to a session with a CSRF token, it forwards a
 * modified request carrying that token. Otherwise the original request goes down the chain.
 */
package oracle.dbtools.http.cookies.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;

/**
 * Adds the CSRF token of the cookie session to the request context.
 */
public abstract class CookieSessionCSRFFilter extends HttpFilter {
	protected CookieSessionCSRFFilter(HttpCookies cookies, String cookieName, HttpRequests requests) {
		this.requests = requests;
		this.cookies = cookies;
		this.cookieName = cookieName;
	}
	
	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		final Services requestScope = requestScope(request);
		try {
			// Sessions is resolved from the request scope on each request rather than injected, so
			// a missing binding only means no token is added.
			final Sessions sessions = requestScope.acquire(Sessions.class);
			final CookieSessionValidator	validator = 
					new CookieSessionValidator(cookieName, cookies, sessions);
			// A null result covers no cookie, a foreign Origin, an unknown session or a failed
			// form-POST CSRF check. A BadRequestException from duplicate cookie values is not
			// caught here and leaves doFilter before the chain runs.
			final Session session = validator.validateRequest(request);
			if(session != null) {
				if(session.csrfToken() != null) {
					final HttpServletRequest	withCSRFTokenAttribute = 
							CrossSiteRequestForgery.sessionCSRFToken(requests.modify(request), session.csrfToken()).build();
					chain.doFilter(withCSRFTokenAttribute, response);
					return;
				}
			}
		} catch (MissingDependencyException e) {
			// no sessions available, pass the request on unchanged
		}	
		chain.doFilter(request, response);
	}
	
	private final String	cookieName;
	private final HttpCookies	cookies;
	private final HttpRequests	requests;
}
