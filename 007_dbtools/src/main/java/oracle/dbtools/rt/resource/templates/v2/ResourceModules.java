/*
 * Serves as the storage service for resource modules, registered both as ResourceModules and as
 * the EntityStorage for ResourceModule entities. Every storage method forwards its arguments
 * unchanged to the injected ResourceModulesProvider and returns its result. The one exception is
 * content, which serialises a module through a ResourceModuleWriter built from that provider and
 * the injected ResourceTemplates. Callers first get a Transaction from newTransaction and then
 * pass it to the other storage calls.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.WebException;

/**
 * Stores all resource modules and persists resource module content.
 */
@Service(
  provides = { ResourceModules.class, EntityStorage.class },
  properties = { @Property(
    name = "oracle.dbtools.rt.home.EntityStorage",
    value = "oracle.dbtools.rt.resource.templates.v2.ResourceModule") } )
public class ResourceModules implements ResourceModulesProvider {

  public InputStream content( final CompoundPrincipal principal, final ResourceModule existing ) {
    try {
      // A fresh writer is built on each call, so no writer state carries over between requests.
      final ResourceModuleWriter writer = new ResourceModuleWriter( provider, templates );
      return writer.content( principal, existing );
    }
    catch ( final IOException e ) {
      // A checked IOException from serialising is rethrown as an unchecked internal-error
      // WebException, so callers of content never handle IOException.
      throw WebException.internalError( e );
    }
  }

  @Override
  public void delete( final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier entityId ) {
    provider.delete( txn, principal, entityId );
  }

  @Override
  public Iterable<ResourceModule> entities( final Transaction txn, final CompoundPrincipal principal ) {
    return provider.entities( txn, principal );
  }

  @Override
  public ResourceModule entity(
      final Transaction txn, final CompoundPrincipal principal,
      final TenantIdentifier entityId ) {
    return provider.entity( txn, principal, entityId );
  }

  @Override
  public Transaction newTransaction( final CompoundPrincipal principal ) {
    // This transaction is the txn the other methods expect; ResourceModulesRequestHandler gets its
    // transaction here.
    return provider.newTransaction( principal );
  }

  @Override
  public Iterable<ResourceModule> modules( final Transaction txn, final CompoundPrincipal principal ) {
    // Kept separate from entities, so callers listing modules for a feed use this path, even
    // though both forward to the provider here.
    return provider.modules( txn, principal );
  }

  @Override
  public Iterable<ResourceTemplate> children(
      final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id ) {
    // The id is a module's identifier, and the result is the resource templates nested under that
    // module.
    return provider.children( txn, principal, id );
  }

  @Override
  public ResourceModule insert( final Transaction txn, final CompoundPrincipal principal, final ResourceModule instance ) {
    return provider.insert( txn, principal, instance );
  }

  @Override
  public ResourceModule update( final Transaction txn, final CompoundPrincipal principal, final ResourceModule instance ) {
    return provider.update( txn, principal, instance );
  }

  @Reference
  private ResourceHandlers handlers;

  // Target of every storage call; it must be injected before any method runs, or each call fails
  // with a NullPointerException.
  @Reference
  private ResourceModulesProvider provider;

  @Reference
  private ResourceTemplates templates;

}
