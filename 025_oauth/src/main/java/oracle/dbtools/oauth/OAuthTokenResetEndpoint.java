/*
 * Revokes a single OAuth token on behalf of an authenticated client application. doPost resolves
 * the client from the remote user, reads the required token field and an optional token_type_hint,
 * and passes them to the provider with the TOKEN revoke policy. A blank or missing hint becomes
 * UNKNOWN. On success the response is flushed with no body; a missing token field is reported as
 * an invalid request naming that field. The provider does the actual lookup and deletion.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(value="/oauth/reset", methods="POST", requiresPrivilege=OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE))
public class OAuthTokenResetEndpoint extends HttpServlet {
  /**
   * Used only to log a failure while flushing the response.
   */
  private final Log LOG;
  private final OAuthProvider       provider;
  
  @Inject
  public OAuthTokenResetEndpoint(Log log, Authenticators authenticators, RoleBasedPrincipals principals, OAuthProvider provider) {
    this.LOG = log;
    this.provider = provider;
  }
  
  /**
   * Parsed from token_type_hint after upper-casing; UNKNOWN is chosen when the hint is absent or
   * empty.
   */
  public enum TokenHint {
    ACCESS_TOKEN
  , REFRESH_TOKEN
  , UNKNOWN;
  }
  
  /**
   * This endpoint always passes TOKEN; CASCADE is not chosen anywhere in this class.
   */
  public enum RevokePolicy {
    TOKEN
  , CASCADE;
  }
  

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletResponseException {
    // Set by the dispatch layer from the authenticated client; the privilege in the annotation
    // must already be held.
    final String clientIdentifier = request.getRemoteUser();
    try {
      TokenRequest tokenRequest = new TokenRequest();
      // Only client is filled in this request object; the provider receives it to know which
      // client asks for revocation.
      tokenRequest.client = provider.getClientFromIdentifier(clientIdentifier, request);
      FormFields formFields = new FormFields(request);
      final String tokenToInvalidate = formFields.getRequiredField("token");
      final String tokenHint = formFields.get("token_type_hint");
      final TokenHint hint;
      // Null and empty hints are treated alike, e.g. token_type_hint= with no value gives UNKNOWN.
      if(NullOrEmpty.nullOrEmpty(tokenHint)) {
        hint = TokenHint.UNKNOWN;
      }
      else    
        hint = TokenHint.valueOf(tokenHint.toUpperCase());    
      invalidateToken(tokenRequest, tokenToInvalidate, hint);
      try {
        // Flushing commits the default status with an empty body, which is the whole success
        // response.
        response.flushBuffer();
      } catch (IOException e) {
        LOG.warning(e);
        throw new InternalServerException(e);
      }
    } catch (MissingFormFieldException e) {
      // Raised only when the required token field is absent.
      throw OAuthException.invalidRequest(e, e.missingField());
    } 
  }
  
  private void invalidateToken(TokenRequest tokenRequest, String tokenToInvalidate, TokenHint tokenHint) throws OAuthException {
    // Revokes just the named token, never anything linked to it, since the policy is fixed to
    // TOKEN.
    provider.revokeToken(tokenRequest, tokenToInvalidate, tokenHint, RevokePolicy.TOKEN);
  }
  
  /**
   * Separate from OAuthTokenEndpoint's holder of the same name; here only client is set before it
   * reaches the provider.
   */
  class TokenRequest {
            OAuthClient                                  client;
  
            String                                       code;
  
            OAuthTokenEndpoint.GrantType                 grantType;
  
            char[]                                       password;
  
            String                                       redirectUri;
  
            String                                       refreshToken;
  
  public    List<String>                                 scopes;
  
            String                                       username;

    private TokenRequest() {}
  }
  
  private static final long serialVersionUID = -6009428653141458449L;

}
