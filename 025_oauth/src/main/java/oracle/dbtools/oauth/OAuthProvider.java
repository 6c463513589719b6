package oracle.dbtools.oauth;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Reads and records OAuth clients, approvals and user sessions for the token and authorization
 * endpoints.
 */
public interface OAuthProvider {

  /**
   * The principal whose session holds the bearer token, or null when the token is not one of this
   * provider's.
   */
  RoleBasedPrincipal accessGranted(String bearerToken) throws ServletResponseException;

  /**
   * The approval of the user for the client; its status and id are null when there is none.
   */
  OAuthApproval checkForExistingApproval(String user, OAuthClient dbClient) throws ServletResponseException;

  /**
   * Looks up, by the request state, the id of the user's pending approval.
   */
  BigDecimal checkForExistingPendingApproval(String state, String user) throws ServletResponseException;

  /**
   * Records the user's approval of the client with the given status.
   */
  OAuthApproval createApproval(String state, String user, OAuthClient client, OAuthProviderImpl.Status status) throws ServletResponseException;

  /**
   * Records the user's pending approval for the state, tied to the approval, and answers its id.
   */
  BigDecimal createPendingApproval(String state, String user, BigDecimal approvalId) throws ServletResponseException;

  /**
   * Records the tokens as a session of the approval holding the principal; answers the session id.
   */
  BigDecimal createUserSession(OAuthApproval approval, AccessTokens accessTokens, RoleBasedPrincipal principal) throws ServletResponseException;

  /**
   * Removes the session with that id.
   */
  void deleteUserSession(BigDecimal sessionId) throws ServletResponseException;

  /**
   * Finds the client by its identifier, in the context of the request.
   */
  OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest request) throws ServletResponseException;

  /**
   * Finds the client of the pending approval, for the remote user.
   */
  OAuthClient getClientFromPending(BigDecimal pendingId, String remoteUser) throws ServletResponseException;

  /**
   * Invalidates the token, using its hint, under the revoke policy; a failure surfaces as an OAuth
   * error answer.
   */
  void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate,
                   OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy) throws OAuthException;

  /**
   * The session holding the token of the given type and the approval it belongs to.
   */
  Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType type) throws ServletResponseException;

  /**
   * Creates the session for an approved request and redirects the user agent to the client.
   */
  void setBearerTokenAndRedirect(HttpServletRequest request, OAuthApproval approval, OAuthClient dbClient,
                                 RoleBasedPrincipal principal) throws ServletResponseException;

  /**
   * Gives the pending approval newStatus; expectedStatus is the status it is expected to hold
   * beforehand.
   */
  OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user,
                                      OAuthProviderImpl.Status newStatus, OAuthProviderImpl.Status expectedStatus) throws ServletResponseException;

  /**
   * Finds the client for the id and checks it against the requested response type.
   */
  OAuthClient verifyAndGetClient(String responseType, String clientId) throws ServletResponseException;
}
