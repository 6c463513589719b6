/*
 * Contract for per-type persistence: fetching, listing, inserting, updating and deleting entities
 * keyed by TenantIdentifier, each run within a Transaction obtained from newTransaction and scoped
 * to the caller's principal.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface EntityStorage<T> {

	/**
	 * Service property key under which implementations register; EntityStores looks them up with
	 * this key and the entity's class name.
	 */
	public static final String ENTITY_TYPE = "oracle.dbtools.rt.home.EntityStorage";

	public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId);

	public T entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId);

	public Iterable<T> entities(Transaction txn, CompoundPrincipal principal);

	public Transaction newTransaction(CompoundPrincipal principal);

	public T insert(Transaction txn, CompoundPrincipal principal, T instance);

	public T update(Transaction txn, CompoundPrincipal principal, T instance);
}
