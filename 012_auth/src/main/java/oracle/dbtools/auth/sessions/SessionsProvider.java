/*
 * Implements Sessions by forwarding to the first registered SessionDataAccess and rejects refresh
 * tokens in both operations. Validation pairs the lookup with a TokenDurationValidator fixed at
 * the current time, so the stored token must match the requested kind and must not yet have
 * expired.
 */
package oracle.dbtools.auth.sessions;

import java.security.Principal;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class SessionsProvider implements Sessions {
  private final SessionDataAccess data;
  
  @Inject
  SessionsProvider(Iterable<SessionDataAccess> providers) {
    this.data = Iterables.first(providers);
  }
  
  @Override
  public SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain,
      Iterable<Principal> roleAuthority, TimeDuration duration) {
    // Refresh tokens cannot be created or validated through this API; the exception message is the
    // kind's name.
    if (SecurityToken.Kind.REFRESH == sessionKind) {
      throw new IllegalArgumentException(sessionKind.toString());
    }
    return data.create(sessionKind, identityDomain, roleAuthority, duration);
  }
  @Override
  public Session validate(SecurityToken.Kind tokenKind, CharSequence accessToken) {
    if (SecurityToken.Kind.REFRESH == tokenKind) {
      throw new IllegalArgumentException(tokenKind.toString());
    }
    final SecurityTokenValidator validator = new TokenDurationValidator(tokenKind, System.currentTimeMillis());
    Session session = data.validate(tokenKind, accessToken, validator);
    return session;
  }
}
