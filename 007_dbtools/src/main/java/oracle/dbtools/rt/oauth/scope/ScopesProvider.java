/*
 * Extends entity storage for Scope with a separate scopes listing and a lookup by scope name, and
 * redeclares entities unchanged.
 */
package oracle.dbtools.rt.oauth.scope;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;

public interface ScopesProvider extends EntityStorage<Scope> {

  @Override
  public Iterable<Scope> entities( Transaction txn, CompoundPrincipal principal );

  public Iterable<Scope> scopes( Transaction txn, CompoundPrincipal principal );

  public Scope byScopeName( Transaction txn, CompoundPrincipal principal, String name );
}
