/*
 * Callback handler chain for form sign-in: the request handlers are scoped to ignore sessions,
 * then wrapped so that posted form credentials can be supplied.
 */
package oracle.dbtools.signin;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.auth.AuthenticationScopeHandler;
import oracle.dbtools.http.auth.CallbackHandlers;

class HTMLFormAuthentication extends CallbackHandlers {

    public HTMLFormAuthentication(HttpServletRequest request) {
        super(new HTMLFormCredentials(new AuthenticationScopeHandler(AuthenticationScope.IGNORE_SESSIONS,handlers(request))));
    }
}
