/*
 * Recognises an existing authenticated session. verify fetches the X-APEX-PATH header and the
 * "_com.oracle.al" session attribute in one callback round. Only when SessionState says that path
 * needs no authentication does it return the session's principals as a valid result; every other
 * case gives unknown.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.session.SessionState;

/**
 * Verify the session state if it exists.
 */
public abstract class SessionVerifierBase extends SessionAuthenticatorBase {

  public AuthenticationResult verify(CallbackHandler callbackHandler) {
    ServletSessionCallback existingSession = new ServletSessionCallback("_com.oracle.al");
    HeaderCallback pathHeader = new HeaderCallback("X-APEX-PATH");
    // Both callbacks go in one array, so the handler fills them in a single call.
    Callback[] callbacks = new Callback[] { pathHeader, existingSession };
    try {
      callbackHandler.handle(callbacks);
    }
    catch (IOException e) {
      throw wrap(e);
    }
    catch (UnsupportedCallbackException e) {
      throw wrap(e);
    }
    boolean authenticationRequired = isAuthenticationRequired(pathHeader);
    if (!authenticationRequired) {
      return verifySession(existingSession);
    }
    return AuthenticationResult.unknown();
  }

  private boolean isAuthenticationRequired(HeaderCallback pathHeader) {
    String requestPath = pathHeader.getValue();
    return SessionState.authenticationRequired(requestPath);
  }

  private AuthenticationResult verifySession(ServletSessionCallback existingSession) {
    SessionState session = (SessionState) existingSession.getAttribute();
    // A session that exists but is not authenticated counts the same as no session.
    if (session != null && session.authenticated()) {
      return AuthenticationResult.valid((Iterable<Principal>) session.principal());
    }
    return AuthenticationResult.unknown();
  }

}
