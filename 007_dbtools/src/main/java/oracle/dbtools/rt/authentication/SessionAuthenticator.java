/*
 * Adds session state to logon authentication. After the inherited authenticate succeeds, it looks
 * for a pre-logon SessionState stored under the "_com.oracle.al" attribute. If one is found, it
 * returns a copy of the result whose context carries an authenticated SessionState with the same
 * start path and logon realm.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.session.SessionState;

@Service
@Authenticates(AuthenticationRealm.LOGON)
public class SessionAuthenticator extends LogonAuthenticatorBase implements RealmAuthenticator {

  @Override
  public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
    AuthenticationResult result = super.authenticate(callbackHandler);
    if (result.isValid()) {
      ServletSessionCallback s = new ServletSessionCallback("_com.oracle.al");
      Callback[] callbacks = new Callback[] { s };
      try {
        callbackHandler.handle(callbacks);
      }
      catch (IOException e) {
        throw wrap(e);
      }
      catch (UnsupportedCallbackException e) {
        throw wrap(e);
      }
      SessionState preLogonSession = (SessionState) s.getAttribute();
      // Without a pre-logon session, the inherited result is returned unchanged.
      if (preLogonSession != null) {
        String startPath = preLogonSession.startPath();
        LogonRealm realm = preLogonSession.logonRealm();
        return session(startPath, realm, result);
      }
    }
    return result;
  }

  private AuthenticationResult session(String startPath, LogonRealm realm, AuthenticationResult result) {
    // When no compound principal can be formed from the result, this returns null, and
    // authenticate passes that null on to its caller.
    CompoundPrincipal principal = CompoundPrincipal.compound(result);
    if (principal == null) {
      return null;
    }
    SessionState session = SessionState.authenticatedSession(startPath, realm, principal);

    // Stored under the same key the pre-logon state was read from, so later lookups of that
    // attribute find the authenticated state.
    AuthenticationResult withSessionState = result.modify().context("_com.oracle.al", session).build();
    return withSessionState;
  }

}
