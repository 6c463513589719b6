/*
 * Service that starts one MetadataCacheSynchronizer per JDBC pool name the first time a cache in
 * that pool is tracked. Later track calls for the same pool find the existing synchronizer, and
 * the creation time they pass is ignored. The first caller's creation time becomes that pool's
 * starting watermark. activate fails when resource module caching is disabled in configuration.
 * deactivate closes every synchronizer and clears the table.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Timestamp;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.resource.templates.cache.MetadataCacheConfigurations;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;

@Service
public class MetadataCacheSynchronization {
  public void track(final CompoundPrincipal principal, final Timestamp created) {
    // ENABLED gates both tracking and the configuration check in activate.
    if (ENABLED) {
      final MetadataCaches caches = ServiceLocator.acquire(MetadataCaches.class);
      // The key is the pool name, so all tenants sharing a pool share one synchronizer. A
      // principal without a JDBCPrincipal throws here, outside the try, and the exception reaches
      // the caller.
      final String poolIdentifier = MetadataCacheSynchronization.this.poolIdentifer(principal);
      try {      
        // Guava runs this callable only when the pool has no entry, and concurrent callers for the
        // same pool wait for that single load.
        tasks.get(poolIdentifier, new Callable<MetadataCacheSynchronizer>() {
          @Override
          public MetadataCacheSynchronizer call() throws Exception {
            CacheConfiguration cacheConf = confs.resourceModules();
            MetadataCacheSynchronizer sync;
            // The sync frequency is read from configuration once, when the synchronizer is
            // created. Later configuration changes do not affect a running synchronizer.
            sync = new MetadataCacheSynchronizer(principal, created, cacheConf.syncFrequency(), caches, jdbc);
            LOG.fine("Tracking change to metadata in pool: " + poolIdentifier + ", every " + cacheConf.syncFrequency());
            sync.start();
            return sync;
          }
        });
      } catch (ExecutionException e) {
        LOG.warning(e);
      }
    }
  }
  
  protected void activate(ServiceProperties properties) throws Exception {
    if (ENABLED) {
      CacheConfiguration cacheConf = confs.resourceModules();
      if (!cacheConf.enabled()) {
        // When module caching is off, activation fails with NotAvailableException, so the service
        // is never activated.
        throw new NotAvailableException(MetadataCacheSynchronization.class);
      }
    }
  }
  
  protected void deactivate(ServiceProperties props) {
    // Synchronizers are closed first because invalidateAll drops the only references to their
    // schedulers.
    for (MetadataCacheSynchronizer sync : tasks.asMap().values()) {
      Closeables.close(sync);
    }
    tasks.invalidateAll();
    tasks.cleanUp();
  }
  
  private String poolIdentifer(CompoundPrincipal principal) {
    JDBCPrincipal existing = principal.principal(JDBCPrincipal.class);
    String poolIdentifier = null;
    if (existing == null) {
      throw new IllegalArgumentException();
    }
    poolIdentifier = existing.getName();
    return poolIdentifier;
  }
  
  //
  // fields
  //
  private static final Log LOG = Log.get(MetadataCacheSynchronization.class);
  @Reference private MetadataCacheConfigurations confs;
  @Reference private JDBCCallProvider jdbc;
  /**
   * Unbounded with no eviction, so each pool's synchronizer lives until deactivate.
   */
  private final Cache<String, MetadataCacheSynchronizer> tasks = CacheBuilder.newBuilder().build();
  private static boolean ENABLED = true;
}
