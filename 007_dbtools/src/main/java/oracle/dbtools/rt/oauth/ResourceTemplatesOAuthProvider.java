/*
 * Serves the OAuth endpoints through OAuthDataAccess. pendingRequest checks an authorization
 * request against the registered client and records a pending approval for the approval page.
 * approveRequest applies the user's answer to that pending approval, tokenRequest issues tokens
 * for the three grants, and validateBearerToken hands the check to the data access. Each handler
 * runs in one transaction opened from the request's principal. Redirects back to the client,
 * successful ones included, are thrown as exceptions rather than returned, and redirect writes the
 * user session before building the redirect, inside that same transaction.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * The OAuth flows of the resource templates over their data access: the token endpoint's grants
 * (client credentials, authorization code, refresh token), the approval page's pending request and
 * its answer, and the check of a bearer token against a scope.
 */
@Service(provides = OAuthProvider.class)
public class ResourceTemplatesOAuthProvider implements OAuthProvider {

  @Override
  public void approveRequest(RequestEntity request) {
    // A post without pending_id returns here without reading or writing storage.
    FormFields form = Requests.formFields(request);
    String pendingId = form.get("pending_id");
    if (pendingId == null) {
      return;
    }
    CompoundPrincipal principal = request.principal();
    try (Transaction txn = data.newTransaction(principal)) {
      // Any approval value other than exactly "approve", including a missing one, counts as a
      // denial.
      ApprovalRequest.Status decision = "approve".equals(form.get("approval"))
          ? ApprovalRequest.Status.APPROVED : ApprovalRequest.Status.DENIED;
      // The pending row and its approval change only while that row is still PENDING and belongs
      // to this user; a second post of the same form, or another user's pending id, gets null.
      ApprovalRequest approval = data.updatePendingApproval(principal, txn, data.parseId(pendingId),
          principal.getName(), decision, ApprovalRequest.Status.PENDING);
      if (approval == null) {
        return;
      }
      // Copies the client's state value from the pending row so it is echoed back in the redirect.
      approval.state(data.pendingApproval(principal, txn, pendingId).state());
      // A denial goes back to the client as an access_denied error, in the fragment for a token
      // client and in the query for a code client.
      if (decision == ApprovalRequest.Status.DENIED) {
        throw OAuthException.redirect(useFragment(approval), OAuthAuthorization.redirectUri(approval), approval.state(),
            OAuthException.error(OAuthException.Error.ACCESS_DENIED));
      }
      // An approval always ends in a thrown redirect, never a normal return.
      throw redirect(principal, txn, approval);
    } catch (IOException e) {
      throw WebException.internalError(e);
    }
  }

  @Override
  public BearerTokenVerification validateBearerToken(CompoundPrincipal principal, TenantIdentifier scopeId, String scope) {
    // The scope string is matched against the session's access token, and scopeId is the privilege
    // that the session's client must hold.
    return data.accessGranted(principal, scopeId, scope);
  }

  @Override
  public ApprovalRequest pendingRequest(RequestEntity request) {
    ApprovalRequest requested = ApprovalRequest.approvalRequest(request);
    CompoundPrincipal principal = request.principal();
    try (Transaction txn = data.newTransaction(principal)) {
      OAuthAuthorization.OAuthClient client = data.client(principal, txn, requested.clientId());
      // An unknown client gets a plain error, not a redirect, since there is no registered URI to
      // send it to.
      if (client == null) {
        throw OAuthException.error(OAuthException.Error.INVALID_CLIENT);
      }
      // A request without redirect_uri uses the registered one; any other value must equal it
      // exactly, and a mismatch is not redirected.
      String redirectUri = requested.redirectUri() == null ? client.redirectUri() : requested.redirectUri();
      if (!redirectUri.equals(client.redirectUri())) {
        throw OAuthException.error(OAuthException.Error.INVALID_REQUEST);
      }
      // A response type mismatch is redirected to the checked URI, using the fragment when the
      // request asked for a token, since that is where the client will look.
      if (requested.responseType() != client.responseType()) {
        throw OAuthException.redirect(requested.responseType() == ApprovalRequest.ResponseType.TOKEN, redirectUri,
            requested.state(), OAuthException.error(OAuthException.Error.UNSUPPORTED_REPONSE_TYPE));
      }
      // Finds the newest approval of this client for the signed-in user, with all the client's
      // scopes (null means no scope filter).
      ApprovalRequest approval = data.approvalRequest(principal, txn, client.clientId(), null);
      if (approval == null) {
        data.createApprovalRequest(principal, txn, ApprovalRequest.builder().clientKey(client.id())
            .clientId(client.clientId()).userId(principal.getName()).build());
        // Read back after the insert so the approval carries its id, the joined client columns and
        // its scopes.
        approval = data.approvalRequest(principal, txn, client.clientId(), null);
      }
      approval.state(requested.state());
      // A user who already approved this client skips the approval page and goes straight back
      // with a code or token.
      if (approval.status() == ApprovalRequest.Status.APPROVED) {
        throw redirect(principal, txn, approval);
      }
      // Otherwise records a pending approval that holds the state; the returned approval carries
      // its pendingId, which the page posts back as pending_id.
      data.createPendingApproval(principal, txn, approval.userId(principal.getName()));
      return approval;
    } catch (IOException e) {
      throw WebException.internalError(e);
    }
  }

  @Override
  public Entity tokenRequest(RequestEntity request) {
    FormFields form = Requests.formFields(request);
    String grantType = form.get("grant_type");
    CompoundPrincipal principal = request.principal();
    try (Transaction txn = data.newTransaction(principal)) {
      // The authenticated principal is the client itself: its name is the client identifier looked
      // up.
      OAuthAuthorization.OAuthClient client = data.client(principal, txn, principal.getName());
      if (client == null) {
        throw OAuthException.error(OAuthException.Error.INVALID_CLIENT);
      }
      ApprovalRequest approval;
      AccessTokens tokens;
      if ("client_credentials".equals(grantType)) {
        // The client_credentials grant is refused for any client whose flow is not CLIENT_CRED.
        if (client.authFlow() != ApprovalRequest.AuthFlow.CLIENT_CRED) {
          throw OAuthException.error(OAuthException.Error.UNAUTHORIZED_CLIENT);
        }
        // Reuses the newest approval of this client with itself as user; the first such request
        // creates one already APPROVED.
        approval = data.approvalRequest(principal, txn, client.clientId(), null);
        if (approval == null) {
          approval = ApprovalRequest.builder().clientKey(client.id()).clientId(client.clientId())
              .userId(client.clientId()).build();
          data.createApprovedRequest(principal, txn, approval);
        }
        tokens = AccessTokens.accessTokenOnly();
      } else if ("authorization_code".equals(grantType) || "refresh_token".equals(grantType)) {
        // An authorization code is stored as a session's refresh token (see redirect), so both
        // grants find a session by that value within its refresh expiry.
        String code = form.get("authorization_code".equals(grantType) ? "code" : "refresh_token");
        Pair<TenantIdentifier, ApprovalRequest> found = code == null ? null : data.sessionAndApproval(principal, txn, client, code);
        if (found == null || found.second().status() != ApprovalRequest.Status.APPROVED) {
          throw OAuthException.error(OAuthException.Error.INVALID_GRANT);
        }
        // Deletes the session that held the code or refresh token, so each can be redeemed once;
        // the session created below replaces it.
        data.deleteUserSession(principal, txn, found.first());
        approval = found.second();
        tokens = AccessTokens.accessAndRefreshTokens();
      } else {
        throw OAuthException.error(OAuthException.Error.UNSUPPORTED_GRANT_TYPE);
      }
      data.createUserSession(principal, txn, approval, tokens);
      // Durations are in milliseconds, so 3600000 becomes expires_in 3600; a null refresh token
      // leaves that property out.
      return OAuthAuthorization.jsonEntity("access_token", tokens.accessToken(), "token_type", "bearer",
          "expires_in", tokens.accessDuration() / 1000,
          "refresh_token", tokens.hasRefreshToken() ? tokens.refreshToken() : null);
    } catch (IOException e) {
      throw WebException.internalError(e);
    }
  }

  /**
   * Starts the user's session of an approved request and sends the user agent back to the client:
   * with an authorization code for the code response type, with an access token otherwise.
   */
  private WebException redirect(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval) {
    String redirectUri = OAuthAuthorization.redirectUri(approval);
    if (approval.responseType() == ApprovalRequest.ResponseType.CODE) {
      AccessTokens code = AccessTokens.authorizationCode();
      data.createUserSession(principal, txn, approval, code);
      // The code is the new session's refresh token, sent in the query (false) together with the
      // state.
      return OAuthException.redirect(false, redirectUri, "code", code.refreshToken(), "state", approval.state());
    }
    AccessTokens tokens = AccessTokens.accessTokenOnly();
    data.createUserSession(principal, txn, approval, tokens);
    // Implicit flow: the access token goes in the fragment (true), and no refresh token is issued.
    return OAuthException.redirect(true, redirectUri, "access_token", tokens.accessToken(), "token_type", "bearer",
        "expires_in", Long.toString(tokens.accessDuration() / 1000), "state", approval.state());
  }

  private static boolean useFragment(ApprovalRequest approval) {
    return approval.responseType() == ApprovalRequest.ResponseType.TOKEN;
  }

  /**
   * Injected data access that every method above goes through.
   */
  @Reference
  private OAuthDataAccess data;
}
