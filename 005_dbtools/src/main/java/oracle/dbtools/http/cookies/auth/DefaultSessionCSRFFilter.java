/*
 * Registers the cookie-session CSRF filter as a Filter at ring 2, priority Integer.MAX_VALUE - 1,
 * bound to the default __ords_sid__ session cookie.
 */
package oracle.dbtools.http.cookies.auth;

import javax.inject.Inject;
import javax.servlet.Filter;

import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides({Filter.class})
@Priority(ring=2, value=Integer.MAX_VALUE -1)
public class DefaultSessionCSRFFilter extends CookieSessionCSRFFilter {

	@Inject
	DefaultSessionCSRFFilter(HttpCookies cookies, HttpRequests requests) {
		super(cookies, CookieSessionAuthenticator.DEFAULT_COOKIE_NAME, requests);
	}
}
