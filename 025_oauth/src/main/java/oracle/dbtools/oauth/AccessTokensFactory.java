package oracle.dbtools.oauth;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes new random tokens with the lifetimes of {@link OAuthSettings}: an access token lasts
 * {@value OAuthSettings#TOKEN_LIFETIME}; a refresh token {@value OAuthSettings#REFRESH_TOKEN_LIFETIME},
 * or, where that is not set, {@value #REFRESH_TOKEN_MULTIPLIER} times the access token's lifetime;
 * an authorization code a {@value #AUTH_CODE_DIVISOR}th of the access token's lifetime.
 */
@Provides
public class AccessTokensFactory {
  private final long accessDuration;
  private final long refreshDuration;
  private final long authCodeDuration;

  @Inject
  public AccessTokensFactory(@Named(OAuthSettings.TOKEN_LIFETIME) TimeDuration tokenLifetime,
                             @Optional @Named(OAuthSettings.REFRESH_TOKEN_LIFETIME) TimeDuration refreshLifetime) {
    this.accessDuration = tokenLifetime.convertTo(TimeUnit.SECONDS);
    // With no refresh lifetime set, 24 times the access lifetime: a 3600 second access token gives
    // a refresh token of 86400 seconds.
    this.refreshDuration = refreshLifetime == null ? accessDuration * REFRESH_TOKEN_MULTIPLIER
                                                   : refreshLifetime.convertTo(TimeUnit.SECONDS);
    // Integer division: a 3600 second access token gives a 300 second code, and an access lifetime
    // under 12 seconds gives 0.
    this.authCodeDuration = accessDuration / AUTH_CODE_DIVISOR;
  }

  public AccessTokens accessAndRefreshTokens() {
    // Each token draws its own random identifier.
    return new AccessTokens(Identifiers.randomIdentifier(), accessDuration, Identifiers.randomIdentifier(), refreshDuration, null, 0);
  }

  public AccessTokens accessTokenOnly() {
    return new AccessTokens(Identifiers.randomIdentifier(), accessDuration, null, 0, null, 0);
  }

  public AccessTokens authorizationCode() {
    // Holds only the code, so isAuthorizationCode is true and isIndirectToken is false.
    return new AccessTokens(null, 0, null, 0, Identifiers.randomIdentifier(), authCodeDuration);
  }

  private static final long AUTH_CODE_DIVISOR = 12;
  private static final long REFRESH_TOKEN_MULTIPLIER = 24;
}
