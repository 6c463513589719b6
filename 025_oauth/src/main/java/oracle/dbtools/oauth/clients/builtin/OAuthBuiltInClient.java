package oracle.dbtools.oauth.clients.builtin;

/**
 * The client applications that the product itself registers, whose token requests are always
 * answered by the token endpoint of {@code oracle.dbtools.oauth}. This build registers none.
 */
public enum OAuthBuiltInClient {
  /**
   * No constants, so byClientId always answers null.
   */
  ;

  /**
   * The built-in client with the identifier, or null when the identifier names none.
   */
  public static OAuthBuiltInClient byClientId(String clientId) {
    for (OAuthBuiltInClient client : values()) {
      // Matches the constant name exactly and case-sensitively; a null clientId matches nothing.
      if (client.name().equals(clientId)) {
        return client;
      }
    }
    return null;
  }
}
