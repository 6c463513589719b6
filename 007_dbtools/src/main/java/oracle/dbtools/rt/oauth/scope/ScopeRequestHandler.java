/*
 * Handles a single scope resource. The base item handler resolves the identifier, this class looks
 * the scope up through the injected Scopes service, returns its stored content typed as scope
 * JSON, and deletes it inside a transaction it opens and closes itself. Incoming scope JSON is
 * parsed by ScopeReader.
 */
package oracle.dbtools.rt.oauth.scope;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ScopeRequestHandler extends TenantEntityItemRequestHandler<Scope> {

  @Reference
  private Scopes scopes;

  public ScopeRequestHandler() {
    super( OAuthProfile.SCOPE_URI_TEMPLATES, TenantEntityAccess.TENANT, OAuthProfile.OAUTH_SCOPE_JSON );
  }

  @Override
  protected Scope existing( CompoundPrincipal principal, TenantIdentifier id ) {
    // Looks up with null as the transaction, unlike delete, which opens its own.
    return scopes.entity( null, principal, id );
  }

  @Override
  protected Entity process( CompoundPrincipal principal, Scope existing ) {
    return Entities.entity( existing.content(), Entities.headers( HttpHeader.CONTENT_TYPE, OAuthProfile.OAUTH_SCOPE_JSON ));
  }

  @Override
  protected void delete( CompoundPrincipal principal, Scope existing ) {
    Transaction txn = null;
    try {
      // Assigned inside try so the finally closes the transaction whether or not the delete
      // throws; if newTransaction itself throws, txn is still null when close runs.
      txn = scopes.newTransaction( principal );
      scopes.delete( txn, principal, existing.id() );
    } finally {
      Closeables.close( txn );
    }
  }

  @Override
  protected TreeReader<TenantEntity> entityGraphReader() {
    return new ScopeReader();
  }
}
