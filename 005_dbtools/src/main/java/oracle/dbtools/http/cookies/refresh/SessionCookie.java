/*
 * Shared constants: the JSON property names used in session request and response bodies, and the
 * configuration key that, through @DisabledBy on SessionCookieServlet, switches the session
 * endpoint off.
 */
package oracle.dbtools.http.cookies.refresh;

/**
 * A cookie session.
 *
 */
public class SessionCookie {

	public static final String CSRF_TOKEN = "csrf_token";

	public static final String DURATION = "duration";
	
	public static final String CREATED = "created";
	
	public static final String EXPIRES = "expires";
	
	public static final String PRINCIPAL = "principals";
	
	public static final String ROLES = "roles";
	
	public static final String LINKS = "links";
	
	public static final String SELF = "self";

	public static final String EDIT = "edit";

	public static final String REL = "rel";

	public static final String HREF = "href";
	
	public static final String SESSION_COOKIE_EXTEND_DISABLE = "security.cookie.extend.disable";
}
