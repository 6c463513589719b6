/*
 * Issues a token set for a requested duration; one hour is the default offered.
 */
package oracle.dbtools.auth.sessions;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.TimeDuration;

public interface SecurityTokens {

  public static final TimeDuration DEFAULT_TOKEN_DURATION = new TimeDuration(1, TimeUnit.HOURS);

	HasSecurityTokens tokens(TimeDuration _serviceToken);
}
