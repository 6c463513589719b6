/*
 * Handles the session cookie that sign-in issues once a user is authenticated, building on the
 * shared cookie-session authenticator. sessionCreated writes the security token's string form into
 * a cookie named by the inherited cookieName(). By default it uses the inherited SameSite value,
 * or one chosen by the caller. sessionTerminated clears a cookie by the literal name
 * "__ords_sid__".
 */
package oracle.dbtools.signin;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.auth.CookieSessionAuthenticator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Registered both as a general Authenticator and under its own type, so sign-in classes can inject
 * it directly.
 */
@Provides({Authenticator.class, SignInSessionAuthenticator.class})

class SignInSessionAuthenticator extends CookieSessionAuthenticator
                               implements Authenticator {    

    @Inject
    SignInSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies)
    {
        super(log, sessions, cookies);
    }    

    //
    // Creates the session cookie for the client
    //
    
    void sessionCreated(HttpServletRequest request,
                        HttpServletResponse response,
                        SecurityToken firstPartyToken)
    {
        // Delegates with the inherited default SameSite value, so callers that need another policy
        // use the four-argument form.
        sessionCreated(request, response, firstPartyToken, DEFAULT_SAME_SITE_VALUE);
        
    }
    
    
    void sessionCreated(HttpServletRequest request,
                        HttpServletResponse response,
                        SecurityToken firstPartyToken,
                        HttpResponseCookie.SameSite sameSite)
    {
        // The cookie is shaped for the current request and carries the token string as its value,
        // so its format follows SecurityToken.toString.
        HttpResponseCookie cookie =
            cookies().<HttpResponseCookie>cookie(cookieName())
                .forRequest(request)
                .value(firstPartyToken.toString())
                .sameSite(sameSite)
                .build();

        // Until this call the cookie exists only as an object; it must run before the response is
        // committed to reach the client.
        cookie.add(response);
    }

    void sessionTerminated(HttpServletRequest request, HttpServletResponse response)
    {
    	cookies().clear(request, response, "__ords_sid__");
    }
    
    static final String COOKIE_NAME = "__signin_sid__";
}
