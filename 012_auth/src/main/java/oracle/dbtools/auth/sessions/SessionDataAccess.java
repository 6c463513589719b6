package oracle.dbtools.auth.sessions;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * The store that keeps tokens and the principals bound to them.
 */
public interface SessionDataAccess {

  /**
   * Creates a token associated with a set of principals.
   * The duration determines how long the token should be active.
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
   * Finds the session of the given kind for the given access token.
   * 
   * @param _sessionKind the type of session to find, the returned
   * session will only ever have this session kind.
   * @param _accessToken the access token to validate
   * @param _validator checks whether the stored token is still valid
   * @return the session for the access token
   */
  Session validate(SecurityToken.Kind _sessionKind, CharSequence _accessToken, SecurityTokenValidator _validator);
}
