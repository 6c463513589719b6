/*
 * Exposes scope storage as a service registered both under its own type and as the entity storage
 * for scopes, named by the Scope entity class in its service property. Each method, including the
 * scope listing and the lookup by name, forwards its arguments unchanged to an injected
 * ScopesProvider and returns that provider's result.
 */
package oracle.dbtools.rt.oauth.scope;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

@Service(
    provides = { Scopes.class, EntityStorage.class },
    properties = @Property(
        name = "oracle.dbtools.rt.home.EntityStorage", value = "oracle.dbtools.rt.oauth.scope.Scope")
)
public class Scopes implements ScopesProvider {

  // Must be injected before use; no method checks it for null.
  @Reference
  private ScopesProvider provider;

  @Override
  public Scope byScopeName( Transaction txn, CompoundPrincipal principal, String name ) {
    return provider.byScopeName( txn, principal, name );
  }

  @Override
  public void delete( Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId ) {
    provider.delete( txn, principal, entityId );
  }

  @Override
  public Iterable<Scope> entities( Transaction txn, CompoundPrincipal principal ) {
    return provider.entities( txn, principal );
  }

  @Override
  public Scope entity( Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId ) {
    return provider.entity( txn, principal, entityId );
  }

  @Override
  public Transaction newTransaction( CompoundPrincipal principal ) {
    return provider.newTransaction( principal );
  }

  @Override
  public Iterable<Scope> scopes( Transaction txn, CompoundPrincipal principal ) {
    return provider.scopes( txn, principal );
  }

  @Override
  public Scope insert( Transaction txn, CompoundPrincipal principal, Scope instance ) {
    return provider.insert( txn, principal, instance );
  }

  @Override
  public Scope update( Transaction txn, CompoundPrincipal principal, Scope instance ) {
    return provider.update( txn, principal, instance );
  }
}
