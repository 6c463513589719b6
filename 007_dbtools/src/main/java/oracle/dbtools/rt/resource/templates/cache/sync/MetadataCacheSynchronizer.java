/*
 * Owns a single-thread scheduled executor that repeatedly runs a MetadataCacheSyncTask for one
 * pool. start creates the executor, names its thread after the pool and schedules the task to run
 * at once and then at the configured frequency. close shuts the executor down, which relies on
 * start having already run, since the scheduler is null until then.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;

class MetadataCacheSynchronizer implements Closeable {
  MetadataCacheSynchronizer(CompoundPrincipal principal, Timestamp created, TimeDuration syncFrequency, MetadataCaches caches, JDBCCallProvider jdbc) {
    this.principal = principal;
    this.created = created;
    this.syncFrequency = syncFrequency;
    this.caches = caches;
    this.jdbc = jdbc;
    this.scheduler = null;
  }
  
  @Override
  public void close() throws IOException {
    // shutdownNow cancels future runs and interrupts a sync that is in progress.
    scheduler.shutdownNow();
  }
  
  public void start() {
    // The principal must carry a JDBCPrincipal; MetadataCacheSynchronization has already checked
    // this when deriving the pool key.
    JDBCPrincipal jdbcPrincipal = principal.principal(JDBCPrincipal.class);
    String poolIdentifier = jdbcPrincipal.getName();
    // create a scheduler to periodically invalidate the cache
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory(poolIdentifier + "-cache-sync"));
    Runnable task = new MetadataCacheSyncTask(jdbc, principal, created, caches);
    // start immediately
    scheduler.scheduleAtFixedRate(task, 0, syncFrequency.duration(), syncFrequency.unit());
    //
    // scheduler created, close is possible
    //
    this.scheduler = scheduler;
  }
  
  //
  // fields
  //
  private final MetadataCaches caches;
  private final Timestamp created;
  private final JDBCCallProvider jdbc;
  private final CompoundPrincipal principal;
  /**
   * Volatile so that close, called from the deactivating thread, sees the scheduler set by start.
   */
  private volatile ScheduledExecutorService scheduler;
  private final TimeDuration syncFrequency;
}
