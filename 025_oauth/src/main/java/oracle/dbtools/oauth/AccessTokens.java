package oracle.dbtools.oauth;

/**
 * The tokens of one OAuth user session, each with its lifetime in seconds; a token the session
 * does not have is null with a lifetime of zero.
 */
public class AccessTokens {

  /**
   * The kinds of token by which a session is looked up.
   */
  public enum TokenType {
    AUTH_CODE
  , REFRESH
  }

  private final String accessToken;
  private final long   accessDuration;
  private final String refreshToken;
  private final long   refreshDuration;
  private final String authCodeToken;
  private final long   authCodeDuration;

  /**
   * Any token may be null; the factory always pairs a null token with a lifetime of 0.
   */
  AccessTokens(String accessToken, long accessDuration, String refreshToken, long refreshDuration,
               String authCodeToken, long authCodeDuration) {
    this.accessToken = accessToken;
    this.accessDuration = accessDuration;
    this.refreshToken = refreshToken;
    this.refreshDuration = refreshDuration;
    this.authCodeToken = authCodeToken;
    this.authCodeDuration = authCodeDuration;
  }

  public String accessToken() {
    return accessToken;
  }

  public long accessDurationInSeconds() {
    return accessDuration;
  }

  public String refreshToken() {
    return refreshToken;
  }

  public long refreshDurationInSeconds() {
    return refreshDuration;
  }

  /**
   * No session made by the token and authorization endpoints holds a first party token.
   */
  public String firstPartyToken() {
    return null;
  }

  public long firstPartyDurationInSeconds() {
    // Zero, matching the null first party token.
    return 0;
  }

  public String authCodeToken() {
    return authCodeToken;
  }

  public long authCodeDurationInSeconds() {
    return authCodeDuration;
  }

  public boolean hasRefreshToken() {
    return refreshToken != null;
  }

  public boolean isAuthorizationCode() {
    return authCodeToken != null;
  }

  /**
   * An access token handed straight to the user agent (the implicit grant), without a refresh
   * token.
   */
  public boolean isIndirectToken() {
    // True for a session made by accessTokenOnly; false for an authorization code, whose access
    // token is null.
    return accessToken != null && refreshToken == null;
  }

  @Override
  public String toString() {
    // Leaves out the token values, so printing an instance shows only the three lifetimes.
    return "AccessTokens [accessDuration=" + accessDuration + ", refreshDuration=" + refreshDuration
        + ", authCodeDuration=" + authCodeDuration + "]";
  }
}
