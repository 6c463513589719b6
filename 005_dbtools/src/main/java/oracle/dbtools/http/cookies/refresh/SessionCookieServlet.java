/*
 * Serves the session cookie endpoint for authenticated JSON clients. GET and PUT both require a
 * __ords_sid__ cookie and a session validated from it, and throw UnauthorizedException otherwise.
 * GET describes the current session from the cookie's decoded values. PUT checks the body's
 * csrf_token against the session, issues a new first-party token for the same principal with the
 * requested or default duration, sets it as the new cookie and describes that new token.
 * SessionCookieResponse writes the JSON in both cases.
 */
package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.auth.CookieSessionValidator;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Access needs the Authenticated privilege, the configuration key security.cookie.extend.disable
 * turns the servlet off, and requests are accepted as application/json.
 */
@Provides
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
@DisabledBy(SessionCookie.SESSION_COOKIE_EXTEND_DISABLE)
@Accepts("application/json")
public class SessionCookieServlet extends HttpServlet {
	
	private final Log log;
	
	private final JSONStreams json;
	
	private final JSONObjects jsonObjects;
	
	private final HttpCookies httpCookies;
	
	private final CryptoCookies cryptoCookies;
	
	private final IdentityDomain identityDomain;
	
	private final Sessions sessions;
	
	private final SecurityTokens tokens;
	
	public static final String SESSION_COOKIE_PATH = "sign-in/session";
	
	public static final String SESSION_COOKIE_MISSING_MESSAGE = "Unable to describe or extend session cookie session as a session cookie was not present in the request";
	
	public static final String INVALID_SESSION_MESSAGE = "Unable to describe or extend the session cookie as the provided session is not valid";

	private static final long serialVersionUID = 3391155948019942871L;
	
	@Inject
	public SessionCookieServlet(Log log, JSONStreams json, JSONObjects jsonObjects, HttpCookies httpCookies, CryptoCookies cryptoCookies, Sessions sessions, IdentityDomain identityDomain, SecurityTokens tokens) {
		this.log = log;
		this.json = json;
		this.jsonObjects = jsonObjects;
		this.cryptoCookies = cryptoCookies;
		this.httpCookies = httpCookies;
		this.sessions = sessions;
		this.identityDomain = identityDomain;
		this.tokens = tokens;
	}
	
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if (getSessionCookie(request) == null) {
			log.warning(SESSION_COOKIE_MISSING_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		
		final Session session = getSessionFromSessionCookie(request);
		if (session == null) {
			log.warning(INVALID_SESSION_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		
		// The values come from decoding the same cookie that was just validated;
		// SessionCookieResponse reads c, d, s and p from them.
		final MultiAssociativeArray<String,String> values = cryptoCookies.get(request, "__ords_sid__");
		
		final SessionCookieResponse response2 = new SessionCookieResponse(json, values, request, response);
		response2.write();
	}
	
	protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if (getSessionCookie(request) == null) {
			log.warning(SESSION_COOKIE_MISSING_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		
		final Session session = getSessionFromSessionCookie(request);
		if (session == null) {
			log.warning(INVALID_SESSION_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		
		// The constructor reads the body and compares its csrf_token with the one held by the
		// session, so a failed check throws before any new cookie is set.
		SessionCookieRequest payload = new SessionCookieRequest(log, request, jsonObjects, tokens, session.csrfToken());
		
		// The principal is carried over from the validated session, so only the lifetime changes;
		// SessionCookieRequest has already capped the duration at the default.
		final HttpResponseCookie extendedSessionCookie = setSessionCookie(request, response, session.principal(), payload.getDuration());
		
		// This header is set before write, which takes the response writer and sends the body,
		// after which headers can no longer be added.
		response.setHeader(HttpHeader.CONTENT_LOCATION.text(), URIs.uri(request).toASCIIString());
		
		// The response describes the cookie just issued, decoded from its new value, not the
		// cookie the request sent.
		final MultiAssociativeArray<String,String> values = cryptoCookies.get(extendedSessionCookie);
		final SessionCookieResponse response2 = new SessionCookieResponse(json, values, request, response);
		response2.write();
	}
	
	private HttpResponseCookie setSessionCookie(final HttpServletRequest request, final HttpServletResponse response, final RoleBasedPrincipal roleBasedPrincipal, final TimeDuration duration) {
		final AuthenticationResult result = AuthenticationResult.valid(roleBasedPrincipal);
		// A new token is created from a valid authentication result for the principal; its string
		// form becomes the cookie value that doPut later decodes through CryptoCookies.
		final SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, duration);
		
		final HttpResponseCookie cookie = httpCookies.cookie("__ords_sid__")
				.forRequest(request)
				.value(firstPartyToken.toString())
				.sameSite(HttpResponseCookie.SameSite.STRICT)
				.build();
		cookie.add(response);
		return cookie;
	}
	
	private Cookie getSessionCookie(final HttpServletRequest request) {
		final Cookie[] cookies = request.getCookies();
		// a request without any cookies has no session cookie
		if (cookies == null) {
			return null;
		}
		for (final Cookie cookie : cookies) {
			if ("__ords_sid__".equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}
	
	private Session getSessionFromSessionCookie(final HttpServletRequest request) throws BadRequestException {
		// Sessions is taken from the request-scoped services stored under SERVICES_ATTRIBUTE, not
		// from the injected field. CookieSessionValidator finds the session through the
		// __ords_sid__ cookie via HttpCookies, and a null result means there is no valid session.
		final Services requestScope = Services.class.cast(request.getAttribute(Services.SERVICES_ATTRIBUTE));
		final Sessions sessions = requestScope.acquire(Sessions.class);
		final CookieSessionValidator validator = new CookieSessionValidator("__ords_sid__", httpCookies, sessions);
		final Session session = validator.validateRequest(request);
		return session;
	}
	
}
