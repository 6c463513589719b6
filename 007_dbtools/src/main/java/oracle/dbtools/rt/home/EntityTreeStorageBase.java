/*
 * Persists a tree of tenant entities in one transaction. The root is inserted or updated, then
 * every descendant is inserted depth-first, with its parentId set to the stored id of its parent.
 * The transaction comes from the storage registered for the root's class and is marked
 * rollback-only if any step throws, then closed. activate must run first, because it creates the
 * EntityStores that every lookup goes through.
 */
package oracle.dbtools.rt.home;

import java.security.Principal;
import java.util.Iterator;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

public abstract class EntityTreeStorageBase<T extends TenantEntity> {

	private EntityStores stores;

	protected EntityTreeStorageBase() {
	}

	/**
	 * Direct children get the root's creation time; deeper levels get the time the storage
	 * recorded for their parent.
	 */
	public TenantIdentifier create(CompoundPrincipal principal, final Tree<T> entities) {
		Transaction txn = newTransaction(principal, entities);
		try {
			long created = System.currentTimeMillis();
			T stored = insert(txn, principal, created, entities);
			TenantIdentifier parentId = stored.id();
			// The root is stored first because its stored id becomes the parentId of its children.
			insertChildren(txn, principal, created, parentId, entities);
			return parentId;
		} catch (RuntimeException e) {
			// A RuntimeException at the root or at any descendant marks the shared transaction
			// rollback-only before it is rethrown.
			txn.rollbackOnly();
			throw e;
		} finally {
			Closeables.close(txn);
		}
	}

	/**
	 * Only the root is updated; every child in the tree is inserted as a new entity under the
	 * root's id and is not matched against existing children.
	 */
	public void update(CompoundPrincipal principal, TenantIdentifier id, final Tree<T> entities) {
		Transaction txn = newTransaction(principal, entities);
		try {
			long updated = System.currentTimeMillis();
			T stored = update(txn, principal, id, updated, entities);
			TenantIdentifier parentId = stored.id();
			insertChildren(txn, principal, updated, parentId, entities);
		} catch (RuntimeException e) {
			txn.rollbackOnly();
			throw e;
		} finally {
			Closeables.close(txn);
		}
	}

	protected void activate(ServiceProperties props) {
		this.stores = new EntityStores();
	}

	protected T entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId, Class<? extends T> type) {
		// A null id returns null without any storage lookup.
		if (entityId == null)
			return null;
		return type.cast(stores.entity(txn, principal, type, entityId));
	}

	/**
	 * The transaction comes from the root's storage, and every descendant's insert reuses it.
	 */
	protected Transaction newTransaction(CompoundPrincipal principal, final Tree<? extends T> entities) {
		T instance = entities.node();
		return stores.newTransaction(principal, instance);
	}

	protected String user(Principal principal) {
		String user = null;
		if (principal != null)
			user = principal.getName();
		return user;
	}

	private WebException alreadyExists() {
		return WebException.badRequest(
				Reason.reason("duplicateEntity", new TranslatableMessage(ResourceTemplateMessages.class, "EntityTreeStorageBase.0", "Entity already exists")));
	}

	private T insert(Transaction txn, CompoundPrincipal principal, long created, Tree<T> entities) {
		String user = user(principal);
		T instance = entities.node();
		Class<T> type = typeOf(instance);
		// Stamps the creator and time on the node before storing it; callers then use the stored
		// copy the storage returns, for example for its id.
		instance.metadata().createdBy(user, created);
		T stored = type.cast(stores.insert(txn, principal, instance));
		return stored;
	}

	private void insertChildren(Transaction txn, CompoundPrincipal principal, long modified, TenantIdentifier parentId, Tree<T> entities) {
		for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
			Tree<T> child = (Tree<T>) iterator.next();
			T childEntity = child.node();
			// Sets the link before the insert: a root stored with id 7 gives each direct child
			// parentId 7, and each grandchild gets its stored parent's id.
			childEntity.parentId(parentId);
			T stored = insert(txn, principal, modified, child);
			TenantIdentifier id = stored.id();
			long created = stored.metadata().created();
			insertChildren(txn, principal, created, id, child);
		}
	}

	private Class<T> typeOf(T instance) {
		return (Class<T>) instance.getClass();
	}

	private T update(Transaction txn, CompoundPrincipal principal, TenantIdentifier id, long updated, Tree<T> entities) {
		String user = user(principal);
		T instance = entities.node();
		Class<T> type = typeOf(instance);
		// The id passed in overrides any id the submitted root carried.
		instance.id(id);
		instance.metadata().updatedBy(user, updated);
		T stored = type.cast(stores.update(txn, principal, instance));
		return stored;
	}
}
