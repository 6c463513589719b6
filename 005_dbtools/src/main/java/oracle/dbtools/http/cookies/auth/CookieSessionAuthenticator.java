/*
 * Authenticates a request from a session cookie. verify pulls the servlet request through the
 * callback handler and asks CookieSessionValidator whether the origin and cookie call for a check.
 * A validated session becomes a valid result carrying its principal. Every other outcome,
 * including any thrown error, yields unknown.
 */
package oracle.dbtools.http.cookies.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.logging.Log;

public abstract class CookieSessionAuthenticator extends SessionAuthenticatorBase {

	protected CookieSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies) {
		this(log, sessions, cookies, DEFAULT_COOKIE_NAME);
	}
	
	/**
	 * The validator holds both the cookie name and HttpCookies; cookieName() and cookies() read
	 * them back from it.
	 */
	protected CookieSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies, String cookieName) {
		this.log = log;
		validator = new CookieSessionValidator(cookieName, cookies, sessions);
	}
	
	@Override
	public AuthenticationResult verify(CallbackHandler callbackHandler) {
		try {
			final HttpServletRequestCallback	request = 
					new HttpServletRequestCallback();
			
			callback(callbackHandler, new Callback[] {request});

			final HttpServletRequest provided = request.getRequest();
			if (provided == null)
				return AuthenticationResult.unknown();
			
			if (validator.requiresValidation(provided)) {
				final Session	session = validator.validateRequest(provided);
				if (session != null) {
					return AuthenticationResult.valid(session.principal());
				}
			}
		} catch (Throwable t) {
			log.warning(t);
		}

		return AuthenticationResult.unknown();
	}

	protected String cookieName() {
		return validator.cookieName();
	}
	
	protected HttpCookies cookies() {
		return validator.cookies();
	}
	
	public static final String FORCE_AUTH = "_auth_";
	/**
	 * HttpCookieHeaders.filter strips "__ords_sid__" as a literal, so changing this value does not
	 * change which header cookie it removes.
	 */
	public static final String DEFAULT_COOKIE_NAME = "__ords_sid__";
	public static final HttpResponseCookie.SameSite DEFAULT_SAME_SITE_VALUE = HttpResponseCookie.SameSite.STRICT;
	
	private final CookieSessionValidator validator;
	private final Log	log;
}
