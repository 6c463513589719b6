/*
 * Decides whether a request carries a usable first-party session cookie. Both public checks first
 * compare the Origin header, then look up the named cookie. validateRequest also validates the
 * cookie's value with Sessions as a FIRST_PARTY token and, for form POSTs, checks the request's
 * CSRF token against the session's.
 */
package oracle.dbtools.http.cookies.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.cookies.HttpCookie;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.MultipleCookieValueException;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.servlet.UriRequest;

public class CookieSessionValidator {

	public CookieSessionValidator(String cookieName, HttpCookies cookies, Sessions sessions) {
		this.cookieName = cookieName;
		this.cookies = cookies;
		this.sessions = sessions;
	}

	String cookieName() {
		return cookieName;
	}
	
	HttpCookies cookies() {
		return cookies;
	}
	
	/**
	 * True only when the origin passes and the cookie exists; the session itself is not checked,
	 * so validateRequest may still return null.
	 */
	boolean requiresValidation(HttpServletRequest request) throws MultipleCookieValueException {
		final boolean	checkCookie = checkOrigin(request);
		
		if(checkCookie) {
			final HttpCookie cookie = cookies.cookie(request, cookieName);
			if(cookie != null) {
				return true;
			}
		}

		return false;
	}
	
	public Session validateRequest(HttpServletRequest request) throws BadRequestException {
		final boolean	checkCookie = checkOrigin(request);
		
		if(checkCookie) {
			final HttpCookie cookie = cookies.cookie(request, cookieName);
			if(cookie != null) {
				final String accessToken = cookie.value();
				// The cookie value itself is the access token handed to Sessions.
				final Session	session = sessions.validate(SecurityToken.Kind.FIRST_PARTY, accessToken);
				if(session != null) {
					// A session whose CSRF check fails is dropped as if no session were found.
					if(!validateCSRFToken(session.csrfToken(), request)) {
						return null;
					}
					return session;
				}
			}
		}
		return null;
	}
		
	// Rejects requests whose Origin header differs from the request's own origin
    private boolean checkOrigin(HttpServletRequest req) {
        String	origin = req.getHeader("Origin");
        final String	requestOrigin = requestOrigin(req);
        
        // An absent Origin passes. A present one must equal the request's origin string exactly,
        // and String.equals means any difference, even in letter case, returns false.
        if (origin != null && !requestOrigin.equals(origin)) {
            return false;
        }
        return true;
    }

	private boolean isFormData(HttpServletRequest request) {
		final ContentType requestContentType = requestContentType(request);
		return ContentTypes.FORM_DATA.matches(requestContentType);
	}

	private ContentType requestContentType(HttpServletRequest request) {
		return ContentType.contentType(request.getContentType());
	}
    
    private String requestOrigin(HttpServletRequest req) {
		final String	requestOrigin = UriRequest.uriRequest(req).getOrigin();
		return requestOrigin;
	}
    
    private boolean validateCSRFToken(String expectedCSRFToken, HttpServletRequest request) {
    	// Only requests matching POST with form-data content are checked; other methods and
    	// content types pass without a token.
    	if(HttpMethod.POST.equals(request.getMethod()) && isFormData(request)){
    		return CrossSiteRequestForgery.validateCSRFToken(expectedCSRFToken, request);    		
    	}
    	return true;
    }
	

	private final HttpCookies	cookies;
	private final String	cookieName;
	private final Sessions	sessions;
}
