/*
 * Adds to entity storage a lookup, within a transaction, of the entities of type C stored under a
 * given parent identifier.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface NestedEntityStorage<T, C> extends EntityStorage<T> {

	Iterable<C> children(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId);

}
