/*
 * Declares the persistence operations behind the OAuth flows: reading and creating approval
 * requests, pending approvals, clients and user sessions, and checking whether a principal's
 * access is granted for a scope. Most operations take the calling principal and a Transaction, and
 * newTransaction supplies that Transaction. A caller therefore obtains one first and passes it to
 * the related reads and writes.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface OAuthDataAccess
{
  BearerTokenVerification accessGranted( CompoundPrincipal principal, TenantIdentifier id, String scope );

  ApprovalRequest approvalRequest( CompoundPrincipal principal, Transaction txn, String clientId, String scope );
  OAuthAuthorization.OAuthClient client( CompoundPrincipal principal, Transaction txn, String clientId );

  void createApprovalRequest( CompoundPrincipal principal, Transaction txn, ApprovalRequest approval );
  void createApprovedRequest( CompoundPrincipal principal, Transaction txn, ApprovalRequest approval );
  void createPendingApproval(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval);
  /**
   * Creates a session for the approval and its access tokens, and returns the session's identifier
   * as a TenantIdentifier.
   */
  TenantIdentifier createUserSession( CompoundPrincipal principal, Transaction txn, ApprovalRequest approval, AccessTokens accessTokens );

  void deleteApprovalRequest( CompoundPrincipal principal, Transaction txn, TenantIdentifier id );
  void deleteUserSession( CompoundPrincipal principal, Transaction txn, TenantIdentifier id );

  Transaction newTransaction( CompoundPrincipal principal );

  TenantIdentifier parseId( String value );

  ApprovalRequest pendingApproval( CompoundPrincipal principal, Transaction txn, String approvalId );
  /**
   * Returns the session identifier and the approval request found for the client and scope
   * together as one Pair.
   */
  Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval(CompoundPrincipal principal, Transaction txn, OAuthAuthorization.OAuthClient client, String scope);
  // Sets the new status of a pending approval; the optional trailing statuses name the current
  // statuses the update applies to.
  ApprovalRequest updatePendingApproval( CompoundPrincipal principal, Transaction txn, TenantIdentifier sessionId, String userId, ApprovalRequest.Status newStatus, ApprovalRequest.Status... currentStatuses );
}
