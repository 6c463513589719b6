/*
 * Declares two global time-duration configuration settings for OAuth token lifetimes, exposed
 * under the names held in the public string constants. The access token lifetime defaults to one
 * hour, while the refresh token lifetime is declared with no default value. The class is abstract
 * and only carries these declarations.
 */
package oracle.dbtools.oauth;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class OAuthSettings {

  public static final String REFRESH_TOKEN_LIFETIME = "security.oauth.refreshLifetime";
  public static final String TOKEN_LIFETIME = "security.oauth.tokenLifetime";
  /**
   * Has no defaultValue, unlike the access token lifetime, so its value comes only from
   * configuration.
   */
  @Named(REFRESH_TOKEN_LIFETIME)
  private static final ConfigurationSetting _REFRESH_TOKEN_LIFTIME = ConfigurationSetting.setting().global(true).type(TimeDuration.class).build();

  /**
   * When unset, access tokens live one hour, i.e. 3600 seconds.
   */
  @Named(TOKEN_LIFETIME)
  private static final ConfigurationSetting _TOKEN_LIFETIME = ConfigurationSetting.setting().global(true)
                                                                                  .type(TimeDuration.class)
                                                                                  .defaultValue(new TimeDuration(1, TimeUnit.HOURS))
                                                                                  .build();
}
