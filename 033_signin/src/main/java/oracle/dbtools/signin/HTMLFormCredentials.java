/*
 * Wraps a parent callback handler so that a username and password posted as j_username and
 * j_password can answer credential callbacks.
 */
package oracle.dbtools.signin;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.http.auth.CallbackHandlerBase;
import oracle.dbtools.http.auth.UserNamePasswordHandler;

class HTMLFormCredentials extends CallbackHandlerBase {
    static final String USERNAME_FIELD = "j_username";
    static final String PASSWORD_FIELD = "j_password";
    
    HTMLFormCredentials(CallbackHandler parent) {
        super(extractCredentials(parent));
    }

    /**
     * Asks the parent for the servlet request. When both fields are present it returns a handler
     * that supplies them; otherwise it returns the parent unchanged, so a missing field means no
     * form credentials.
     */
    private static CallbackHandler extractCredentials(CallbackHandler parent) {
        final HttpServletRequestCallback request = new HttpServletRequestCallback();
        if (callback(parent, new Callback[]{request})) {
            HttpServletRequest req = request.getRequest();
            if (req != null) {

                final String username = req.getParameter(USERNAME_FIELD);
                final String password = req.getParameter(PASSWORD_FIELD);
                if (username != null && password != null) {
                    return new UserNamePasswordHandler(parent, username, password.toCharArray());
                }
            }
        }
        return parent;
    }

    @Override
    protected boolean handle(Callback callback) {
        // This class answers no callback itself.
        return false;
    }
}
