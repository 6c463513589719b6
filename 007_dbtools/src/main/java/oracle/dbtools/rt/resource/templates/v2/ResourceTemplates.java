/*
 * Serves as the storage service for resource templates, registered both as ResourceTemplates and
 * as the EntityStorage for ResourceTemplate entities. Every method passes its arguments unchanged
 * to the injected ResourceTemplatesProvider and returns its result, so this class adds no logic of
 * its own. Callers open a Transaction with newTransaction and pass it to the other calls.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Stores resource templates and their associated handlers.
 */
@Service(
  provides = { ResourceTemplates.class, EntityStorage.class },
  properties = { @Property(
    name = "oracle.dbtools.rt.home.EntityStorage",
    value = "oracle.dbtools.rt.resource.templates.v2.ResourceTemplate") } )
public class ResourceTemplates implements ResourceTemplatesProvider {

  @Override
  public Iterable<ResourceHandler> children(
      final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id ) {
    // The id names a resource template, and the result is the resource handlers nested under that
    // template.
    return provider.children( txn, principal, id );
  }

  @Override
  public void delete( final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier entityId ) {
    provider.delete( txn, principal, entityId );
  }

  @Override
  public Iterable<ResourceTemplate> entities( final Transaction txn, final CompoundPrincipal principal ) {
    return provider.entities( txn, principal );
  }

  @Override
  public ResourceTemplate entity(
      final Transaction txn, final CompoundPrincipal principal,
      final TenantIdentifier entityId ) {
    return provider.entity( txn, principal, entityId );
  }

  @Override
  public ResourceTemplate insert( final Transaction txn, final CompoundPrincipal principal, final ResourceTemplate instance ) {
    return provider.insert( txn, principal, instance );
  }

  @Override
  public Transaction newTransaction( final CompoundPrincipal principal ) {
    // This transaction is the one to pass as txn to the other storage methods here.
    return provider.newTransaction( principal );
  }

  @Override
  public ResourceTemplate update( final Transaction txn, final CompoundPrincipal principal, final ResourceTemplate instance ) {
    return provider.update( txn, principal, instance );
  }

  // Target of every call; it must be injected before use, or each method fails with a
  // NullPointerException.
  @Reference
  private ResourceTemplatesProvider provider;

}
