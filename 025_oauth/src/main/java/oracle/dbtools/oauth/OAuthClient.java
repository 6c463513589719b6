package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.Set;

/**
 * An OAuth client as registered in the schema's clients table, with the scopes of its
 * privileges.
 */
public class OAuthClient {
  /**
   * Set directly within the package, with no constructor; toString leaves out the secret, email
   * and URIs.
   */
  OAuthProviderImpl.AuthFlow     authFlow;
  String                         clientId;
  BigDecimal                     dbId;
  String                         email;
  Boolean                        hasLogo;
  String                         name;
  String                         redirectUri;
  OAuthProviderImpl.ResponseType responseType;
  Set<Scope>                     scopes;
  String                         secret;
  String                         supportUri;

  @Override
  public String toString() {
    return "OAuthClient [clientId=" + clientId + ", name=" + name + ", authFlow=" + authFlow + ", scopes=" + scopes + "]";
  }
}
