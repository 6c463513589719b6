/*
 * Authenticates by polling every Authenticator the ServiceLocator provides, in the order it yields
 * them, and returning the first decisive answer. A VALID or INVALID result ends the search at
 * once. UNKNOWN and any other status move on to the next authenticator, and if none decides, or
 * none is registered, the result is invalid.
 */
package oracle.dbtools.rt.authentication;

import java.util.logging.Level;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;

public abstract class LogonAuthenticatorBase extends AuthenticatorBase {
  protected LogonAuthenticatorBase() {
  }

  @Override
  public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
    Iterable<Authenticator> authenticators = ServiceLocator.acquireAll(Authenticator.class);
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Available authenticators: " + Iterables.join(authenticators, ", "));
    }

    // Order matters: an earlier authenticator that reports INVALID hides a later one that would
    // have reported VALID.
    for (Authenticator auth : authenticators) {
      AuthenticationResult result = auth.authenticate(callbackHandler);
      switch (result.status()) {
      case INVALID:
        LOG.fine("Invalid credentials asserted by: " + auth);
        return result;

      case VALID:
        LOG.fine("valid credentials asserted by: " + auth);
        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("valid credentials asserted by: " + auth + " found: " + Iterables.join(result, ", "));
        }
        return result;

      case UNKNOWN:
        LOG.fine("unknown principal asserted by: " + auth);
        break;

      default:
        break;
      }
    }

    LOG.fine("No authentication match found");
    return AuthenticationResult.invalid();
  }

  /**
   * Per-instance rather than static, so every subclass instance logs under the
   * LogonAuthenticatorBase name.
   */
  private final Log LOG = Log.get(LogonAuthenticatorBase.class);
}
