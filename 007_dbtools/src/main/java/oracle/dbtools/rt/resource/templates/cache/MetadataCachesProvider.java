/*
 * Service that keeps a Guava LoadingCache from principal-derived keys to MetadataCache instances,
 * filled by MetadataCacheLoader. get loads on demand, but only for principals that carry a tenant.
 * After each get it reports the cache's creation time to the synchronization service so change
 * tracking can start for that pool. getIfPresent only looks at what is already loaded, which lets
 * the sync task avoid creating caches. activate must run before any lookup because it builds the
 * cache, and deactivate empties it.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.resource.templates.cache.sync.MetadataCacheSynchronization;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.WebException;

@Service
public class MetadataCachesProvider implements MetadataCaches {
  @Override
  public MetadataCache get(CompoundPrincipal principal) {
    TenantPrincipal tenant = TenantPrincipal.tenant(principal);
    // Principals without a tenant get null and nothing is loaded.
    if (TenantPrincipal.hasTenant(tenant)) {
      try {
        MetadataCacheIdentifier key = new MetadataCacheIdentifier(principal);
        MetadataCache cache = metadataCaches.get(key);
        // When the synchronization service cannot be acquired, the cache is still returned, just
        // without change tracking.
        MetadataCacheSynchronization sync = ServiceLocator.acquire(MetadataCacheSynchronization.class);
        if (sync != null) {
          // This runs on every get. The synchronization service starts at most one synchronizer
          // per pool, so repeated calls only look up the existing one.
          sync.track(principal, cache.created());
        }
        return cache;
      } catch (ExecutionException e) {
        throw WebException.internalError(e);
      }
    }
    return null;
  }
  
  @Override
  public MetadataCache getIfPresent(CompoundPrincipal requestPrincipal) {
    MetadataCacheIdentifier key = new MetadataCacheIdentifier(requestPrincipal);
    return metadataCaches.getIfPresent(key);
  }
  
  @Override
  public void invalidateCache(CompoundPrincipal principal) {
    //
    // TODO: if there is a cache for the principal then blow it away 
    LOG.severe("invalidating: " + principal);
  }
  
  protected void activate(ServiceProperties properties) throws Exception {
    LOG.info("Enabling metadata cache");
    // No size or expiry limit is set, so a loaded cache stays until deactivate clears everything.
    this.metadataCaches = CacheBuilder.newBuilder().build(new MetadataCacheLoader());
  }
  
  protected void deactivate(ServiceProperties properties) throws Exception {
    // clean cache
    //
    this.metadataCaches.invalidateAll();
    this.metadataCaches.cleanUp();
  }
  
  /**
   * Volatile because activate writes it while request threads and sync threads read it.
   */
  private volatile LoadingCache<MetadataCacheIdentifier, MetadataCache> metadataCaches;
  
  private static final Log LOG = Log.get(MetadataCachesProvider.class);
}
