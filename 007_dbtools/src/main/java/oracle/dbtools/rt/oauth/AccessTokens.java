package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.pools.legacy.ConfigurationFiles;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Holds a random access token and refresh token plus a start time and two relative durations in
 * milliseconds. The zero/non-zero pattern of the durations tells an authorization code from an
 * indirect token.
 */
public class AccessTokens {

	private AccessTokens(String accessToken, String refreshToken, long startTime, long accessExpiry,
			long refreshExpiry) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.startTime = startTime;
		// The constructor parameters named expiry are stored as relative durations; absolute
		// expiries are computed as startTime plus duration.
		this.accessDuration = accessExpiry;
		this.refreshDuration = refreshExpiry;
	}

	/**
	 * Duration within which the client should start using the access token.
	 * 
	 * @return Relative duration for the expiry of the access token.
	 */
	public long accessDuration() {
		return accessDuration;
	}
	
	/**
	 * Returns the time as number of milliseconds from midnight, January 1, 1970 UTC,
	 * within which the client should start using the access token.
	 * 
	 * @return Time of access token expiry.
	 */
	public long accessExpiry() {
		return startTime + accessDuration;
	}

	public String accessToken() {
		return accessToken;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccessTokens other = (AccessTokens) obj;
		// startTime is left out of equality and hashing, so two token pairs that differ only in
		// creation time compare equal.
		if (accessDuration != other.accessDuration)
			return false;
		if (accessToken == null) {
			if (other.accessToken != null)
				return false;
		} else if (!accessToken.equals(other.accessToken))
			return false;
		if (refreshDuration != other.refreshDuration)
			return false;
		if (refreshToken == null) {
			if (other.refreshToken != null)
				return false;
		} else if (!refreshToken.equals(other.refreshToken))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (accessDuration ^ (accessDuration >>> 32));
		result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
		result = prime * result + (int) (refreshDuration ^ (refreshDuration >>> 32));
		result = prime * result + ((refreshToken == null) ? 0 : refreshToken.hashCode());
		return result;
	}

	/**
	 * Time as number of milliseconds from midnight, January 1, 1970 UTC, within which
	 * the access token can be refreshed. A zero refresh duration indicates that
	 * refresh is not available.
	 * 
	 * @return Time of access token refresh expiry.
	 */
	public long refreshExpiry() {
		return startTime + refreshDuration;
	}

	public String refreshToken() {
		return refreshToken;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AccessTokens [accessToken=");
		builder.append(accessToken);
		builder.append(", refreshToken=");
		builder.append(refreshToken);
		builder.append(", accessExpiry=");
		// This prints the relative durations, not the absolute times from accessExpiry() and
		// refreshExpiry(), despite the labels.
		builder.append(accessDuration);
		builder.append(", refreshExpiry=");
		builder.append(refreshDuration);
		builder.append("]");
		return builder.toString();
	}

	boolean hasRefreshToken() {
		return refreshDuration > 0;
	}

	boolean isAuthorizationCode() {
		// An authorization code has no access lifetime of its own and only a refresh window.
		// Authorization codes are the only factory output with a zero access duration.
		return accessDuration == 0 && refreshDuration > 0 && refreshToken != null;
	}

	boolean isIndirectToken() {
		// Indirect tokens get zero refresh duration, so hasRefreshToken() is false even though a
		// refresh token string is generated.
		return accessDuration > 0 && refreshDuration == 0;
	}

	long refreshDuration() {
		return refreshDuration;
	}

	/**
	 * Generate new access and refresh tokens.
	 * 
	 * @return Access and refresh tokens.
	 */
	public static AccessTokens accessAndRefreshTokens() {
		long now = System.currentTimeMillis();
		long accessDuration = _tokenDuration();
		long refreshDuration = _refreshDuration();
		String accessToken = Identifiers.randomIdentifier();
		String refreshToken = Identifiers.randomIdentifier();
		AccessTokens tokens = new AccessTokens(accessToken, refreshToken, now, accessDuration, refreshDuration);
		return tokens;
	}

	/**
	 * Generate new access only token. These tokens typically only work for an
	 * indirect resource response and not for app usage.
	 * 
	 * @return Access only tokens.
	 */
	public static AccessTokens accessTokenOnly() {
		long now = System.currentTimeMillis();
		long accessDuration = _tokenDuration();
		String accessToken = Identifiers.randomIdentifier();
		long refreshDuration = 0;
		// A refresh token string is still generated even though refreshDuration is zero.
		String refreshToken = Identifiers.randomIdentifier();
		AccessTokens tokens = new AccessTokens(accessToken, refreshToken, now, accessDuration, refreshDuration);
		return tokens;
	}

	public static AccessTokens authorizationCode() {
		long now = System.currentTimeMillis();
		long accessDuration = 0;
		long refreshDuration = _codeDuration();
		String accessToken = Identifiers.randomIdentifier();
		String refreshToken = Identifiers.randomIdentifier();
		AccessTokens tokens = new AccessTokens(accessToken, refreshToken, now, accessDuration, refreshDuration);
		return tokens;
	}

	private static long _codeDuration() {
		// With the default 3600 second lifetime this is 3,600,000 / 12 = 300,000 ms, five minutes.
		long duration = _tokenDuration();
		duration /= AUTH_CODE_DIVISOR;
		return duration;
	}

	private static long _refreshDuration() {
		long duration = _tokenDuration();
		// With the default lifetime this is 3,600,000 * 24 = 86,400,000 ms, one day. A very large
		// configured lifetime can overflow the long.
		duration *= REFRESH_TOKEN_MULTIPLIER;
		return duration;
	}

	private static long _tokenDuration() {
		// The configured value is in seconds and is converted to milliseconds here. A non-numeric
		// setting fails in the conversion. It is read from the configuration folder's defaults,
		// and without them the default lifetime applies.
		Configuration defaults = ConfigurationFiles.instance().get(Configurations.DEFAULT);
		return PrimitiveTypes.valueOf(
				(defaults == null ? ConfigurationMap.empty() : defaults).get("security.oauth.tokenLifetime", Long.toString(DEFAULT_TOKEN_DURATION)),
				Long.class) * 1000;
	}

	private final long accessDuration;
	private final String accessToken;
	private final long refreshDuration;
	private final String refreshToken;
	private final long startTime;

	/**
	 * The tokens remain usable for this fraction of the original access token
	 * duration.
	 */
	private static final long AUTH_CODE_DIVISOR = 12;
	
	/**
	 * One hour, in seconds.
	 */
	private static final long DEFAULT_TOKEN_DURATION = (60 * 60);

	/**
	 * Refresh tokens are usable for this amount longer than token's access life
	 * time.
	 */
	private static final long REFRESH_TOKEN_MULTIPLIER = 24;
}
