/*
 * Provides resource modules, with their templates nested, over the module table metadata. The
 * listing drops internal entries before returning them. Deletes and updates evict the module from
 * the principal's metadata cache, if that cache exists, so later requests reload its definition.
 * Update evicts first and then lets the base class write the change. Cache lookup failures are
 * logged at finest level and ignored, so a missing cache service never blocks a write.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceLocatorException;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.jdbc.entity.JDBCNestedEntityProviderBase;
import oracle.dbtools.rt.resource.templates.cache.MetadataCache;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceModulesProvider;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

@Service(priority=1)
public class JDBCResourceModulesProvider extends JDBCNestedEntityProviderBase<ResourceModule, ResourceTemplate> implements ResourceModulesProvider {
	
	public JDBCResourceModulesProvider() {
		super(JDBCResourceMetaData.instance().module(), true);
	}

	@Override
	public Iterable<ResourceModule> modules(Transaction txn, CompoundPrincipal principal) {
		// Internal entries are removed from what the caller sees.
		return TenantIdentifiers.removeInternal(entities(txn, principal));
	}
	
	@Override
	protected void deleted(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		invalidate(principal, id);
	}
	
	@Override
	protected ResourceModule updated(Transaction txn, CompoundPrincipal principal, ResourceModule instance) {
		invalidate(principal, instance.id());
		return super.updated(txn, principal, instance);
	}
	
	/**
	 * Evicts one module for this principal's cache only. If no cache is present it does nothing,
	 * and a ServiceLocatorException is swallowed after logging.
	 */
	private void invalidate(CompoundPrincipal principal, TenantIdentifier id) {
		try {
			MetadataCaches caches = (MetadataCaches) ServiceLocator.acquire(MetadataCaches.class);
			MetadataCache cache = caches.getIfPresent(principal);
			if(null != cache) {
				cache.invalidateModule(id);
			}
		} catch(ServiceLocatorException e) {
			LOG.finest(e);
		}
	}
	
	private static final Log LOG = Log.get(JDBCResourceModulesProvider.class);

}
