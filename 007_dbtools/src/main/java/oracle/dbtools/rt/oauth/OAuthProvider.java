/*
 * Defines the OAuth operations a handler calls: approving or fetching a pending request, answering
 * a token request, and validating a bearer token against a scope.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.RequestEntity;

public interface OAuthProvider
{
  void approveRequest( RequestEntity request );
  BearerTokenVerification validateBearerToken( CompoundPrincipal principal, TenantIdentifier scopeId, String scope );
  ApprovalRequest pendingRequest( RequestEntity request );
  Entity tokenRequest( RequestEntity request );
}
