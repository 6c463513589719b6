/*
 * Exposes role storage as a service registered both under its own type and as the entity storage
 * for roles, named by the Role entity class in its service property. Every operation forwards
 * unchanged to an injected RolesProvider, so transactions, principals and identifiers pass
 * straight through and all results come from that provider.
 */
package oracle.dbtools.rt.oauth.role;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

@Service(
    provides = { Roles.class, EntityStorage.class },
    properties = @Property(
        name = "oracle.dbtools.rt.home.EntityStorage", value = "oracle.dbtools.rt.oauth.role.Role")
)
public class Roles implements RolesProvider {

  // Injected by the service framework; every method dereferences it, so it must be set before any
  // call.
  @Reference
  private RolesProvider provider;

  @Override
  public void delete( Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId ) {
    provider.delete( txn, principal, entityId );
  }

  @Override
  public Iterable<Role> entities( Transaction txn, CompoundPrincipal principal ) {
    return provider.entities( txn, principal );
  }

  @Override
  public Role entity( Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId ) {
    return provider.entity( txn, principal, entityId );
  }

  @Override
  public Transaction newTransaction( CompoundPrincipal principal ) {
    return provider.newTransaction( principal );
  }

  @Override
  public Role insert( Transaction txn, CompoundPrincipal principal, Role instance ) {
    return provider.insert( txn, principal, instance );
  }

  @Override
  public Role update( Transaction txn, CompoundPrincipal principal, Role instance ) {
    return provider.update( txn, principal, instance );
  }
}
