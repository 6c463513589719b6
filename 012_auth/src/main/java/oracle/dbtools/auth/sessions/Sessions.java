package oracle.dbtools.auth.sessions;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Creates and checks access tokens for first and third party sessions.
 */
public interface Sessions {

  /**
   * Creates a token associated with a set of principals.
   * 
   * @param sessionKind the kind of token to create
   * @param identityDomain the identity domain of the principals
   * @param roleAuthority the principals to associate with the token
   * @param duration how long the token should be active
   * @return the created token
   */
  SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain,
      Iterable<Principal> roleAuthority, TimeDuration duration);

  /**
   * Gets the session for the given access token.
   * 
   * @param _sessionKind the type of session to find, the returned
   * session will only ever have this session kind.
   * @param _token the access token to validate
   * @return the session for the access token
   */
  Session validate(SecurityToken.Kind _sessionKind, CharSequence _token);
}
