package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.NestedEntityStorage;

/**
 * Provides access to {@linkplain ResourceModule}s and {@linkplain ResourceTemplate}s.
 */
public interface ResourceModulesProvider
extends
  NestedEntityStorage<ResourceModule, ResourceTemplate>
{

  /**
   * Returns an iterable over all resource module instances.
   *
   * @param txn
   *          The transaction.
   * @param principal
   *          The principal.
   * @return An iterable over all resource module instances.
   */
  Iterable<ResourceModule> modules( Transaction txn, CompoundPrincipal principal );

}
