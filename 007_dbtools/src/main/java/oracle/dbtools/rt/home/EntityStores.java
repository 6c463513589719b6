/*
 * Routes entity operations to the EntityStorage service registered for an entity's class. Every
 * method resolves storage through ServiceLocator, keyed by ENTITY_TYPE and the full class name,
 * taken either from an explicit type or from the instance's runtime class, and then delegates the
 * call unchanged.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.WebException;

public class EntityStores {

	public void delete(Transaction txn, CompoundPrincipal principal, Class<?> type, TenantIdentifier entityId) {
		EntityStorage<?> storage = storage(type);
		storage.delete(txn, principal, entityId);
	}

	public Object entity(Transaction txn, CompoundPrincipal principal, Class<?> type, TenantIdentifier entityId) {
		EntityStorage<?> storage = storage(type);
		return storage.entity(txn, principal, entityId);
	}

	public Transaction newTransaction(CompoundPrincipal principal, Object instance) {
		return storage(instance).newTransaction(principal);
	}

	public Object insert(Transaction txn, CompoundPrincipal principal, Object instance) {
		return storage(instance).insert(txn, principal, instance);
	}

	public Object update(Transaction txn, CompoundPrincipal principal, Object instance) {
		return storage(instance).update(txn, principal, instance);
	}

	@SuppressWarnings("unchecked")
	private EntityStorage<Object> storage(Class<?> type) {
		// Lookup is by exact class name, so an instance of a subclass needs its own registered
		// storage.
		EntityStorage<Object> storage = (EntityStorage<Object>) ServiceLocator.acquire(EntityStorage.class,
				EntityStorage.ENTITY_TYPE, type.getName());
		// A missing storage is reported as an internal server error, not a client error.
		if (storage == null)
			throw WebException.internalError(new IllegalStateException("No Service found to store instance of: " + type));
		return storage;
	}

	@SuppressWarnings("unchecked")
	private EntityStorage<Object> storage(Object instance) {
		// Uses the runtime class, so the instance must not be null.
		Class<?> type = instance.getClass();
		return storage(type);
	}

}
