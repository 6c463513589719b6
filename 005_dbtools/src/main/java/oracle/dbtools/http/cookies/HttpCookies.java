/*
 * Builds response cookies by name or from an existing cookie, reads one named request cookie, and
 * expires a named cookie on the response.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpCookies {
	
	HttpResponseCookie.Builder cookie(String name);
	HttpResponseCookie.Builder cookie(HttpCookie cookie);
	HttpCookie cookie(HttpServletRequest request, String name) throws MultipleCookieValueException ;
	void clear(HttpServletRequest request, HttpServletResponse response, String name);
}
