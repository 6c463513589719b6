/*
 * Role names as plain strings: client application and OAuth admin.
 */
package oracle.dbtools.oauth;

public interface OAuthRoles {
  public static final String CLIENT_ROLE = "OAuth2 Client Application";
  public static final String OAUTH_ADMIN_ROLE = "OAuth2 Admin";
}
