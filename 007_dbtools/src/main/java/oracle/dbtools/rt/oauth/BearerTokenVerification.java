package oracle.dbtools.rt.oauth;

/**
 * What checking a bearer token against a scope found: its status and, for a valid token, the user
 * the token was issued to.
 */
public final class BearerTokenVerification {

  private final AccessTokenStatus status;
  /**
   * The user is set only for VALID. It is null for every other status.
   */
  private final String user;

  /**
   * The constructor is private so every instance comes from the factories below. That keeps the
   * status and the user consistent.
   */
  private BearerTokenVerification(AccessTokenStatus status, String user) {
    this.status = status;
    this.user = user;
  }

  public AccessTokenStatus status() {
    return status;
  }

  public String user() {
    return user;
  }

  @Override
  public String toString() {
    // The output is the status alone, or the status followed by a space and the user, e.g. "VALID
    // u1".
    return status + (user == null ? "" : " " + user);
  }

  public static BearerTokenVerification valid(String user) {
    return new BearerTokenVerification(AccessTokenStatus.VALID, user);
  }

  public static BearerTokenVerification expired() {
    return new BearerTokenVerification(AccessTokenStatus.EXPIRED, null);
  }

  public static BearerTokenVerification insufficientAuthority() {
    return new BearerTokenVerification(AccessTokenStatus.INSUFFICENT_AUTHORITY, null);
  }

  public static BearerTokenVerification unknown() {
    return new BearerTokenVerification(AccessTokenStatus.UNKNOWN, null);
  }
}
