/*
 * Periodic job that finds resource modules changed since a watermark and invalidates them in the
 * tenant caches that are currently loaded. The watermark starts at the creation time of the cache
 * that started tracking. After each successful scan it moves to the newest updated_on value seen.
 * Queries run on the ApexListener pool principal. Each changed row is mapped back to a per-tenant
 * principal to find its cache. Every failure is logged and swallowed so the fixed-rate schedule
 * keeps running.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.cache.MetadataCache;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

class MetadataCacheSyncTask implements Runnable {
  /**
   * principal is kept as the template for per-tenant lookup keys; only its tenant part is swapped
   * for each row.
   */
  MetadataCacheSyncTask(JDBCCallProvider jdbc, CompoundPrincipal principal, Timestamp created, MetadataCaches caches) {
    this.caches = caches;
    this.jdbc = jdbc;
    this.principal = principal;
    this.created = created;
    // subst a JDBCPrincipal for access to the wwv_flow_rt$ tables
    //
    this.jdbcPrincipal = ApexListenerJDBCPrincipal.apexListener(principal);
  }
  
  @Override
  public void run() {
    //
    // mark the modules as invalidated that have changed in the last refresh interval
    //
    Transaction txn = null;
    JDBCQuery query = null;
    Iterator<ResultRow> rows = null;
    try {
      txn = jdbc.transaction(jdbcPrincipal);
      // Only the first run sets the watermark. Later runs continue from where the previous
      // successful scan ended.
      if (lastUpdated == null) {
        lastUpdated = created;
        LOG.fine("tracking changes newer than: " + Timestamps.toString(lastUpdated.getTime()) + " in pool: " + jdbcPrincipal.getName());
      }
      //
      // scan the modules changed since the last update
      //
      query = incrementalQuery(txn, lastUpdated);
      rows = query.execute();
      // The rows are ordered by updated_on, so the last row holds the newest time, which becomes
      // lastUpdated once the scan is done.
      Timestamp latestUpdated = lastUpdated;
      while (rows.hasNext()) {
        ResultRow row = rows.next();
        // The module identifier is built from the security_group_id and id columns of the row.
        TenantIdentifier id = JDBCIdentifiers.valueOf(row, "security_group_id", "id");
        String tenantName = row.get("short_name", String.class);
        // This is overwritten on every row, so after the loop it holds the last row's time.
        // Example: watermark T0 and rows at T1, T1, T2 invalidate all three modules and leave the
        // watermark at T2.
        latestUpdated = row.get("updated_on", Timestamp.class);
        // Rows are compared with the watermark the scan started from, so modules that share one
        // update time are all invalidated.
        if (latestUpdated.after(lastUpdated)) {
          TenantPrincipal tenant = JDBCIdentifiers.tenantPrincipal(tenantName, id);
          // The task's principal with only the tenant replaced, so the lookup key matches the
          // cache loaded for that row's tenant in the same pool.
          CompoundPrincipal principal = this.principal.replace(TenantPrincipal.class, tenant);
          // getIfPresent is used so a change never forces loading a cache for a tenant nobody has
          // requested.
          MetadataCache cache = caches.getIfPresent(principal);
          if (cache == null) {
            LOG.finest("ignoring module: " + id + " because there is no active cache for: " + tenantName);
          } else {
            // invalidate the module that has changed
            cache.invalidateModule(id);
          }
        }
      }
      // Reached only when the whole scan succeeds. On any exception the watermark stays put and
      // the next run rescans the same window.
      lastUpdated = latestUpdated;
    } catch (Throwable t) {
      LOG.severe(t);
    } finally {
      Closeables.close(rows, query, txn);
    }
  }
  
  /**
   * Prepares the incremental query with the watermark bound. If binding fails, the query is closed
   * here because the caller's finally never receives the reference, and the exception is rethrown.
   */
  private JDBCQuery incrementalQuery(Transaction txn, Timestamp lastUpdated) throws SQLException {
    JDBCQuery query = null;
    try {
      query = jdbc.query(txn, MODULES_SYNC_STMT, false);
      Map<String, Object> parameters = new HashMap<String, Object>(); 
      parameters.put("updated", lastUpdated);
      query.bind(parameters);
    } catch (SQLException e) {
      Closeables.close(query);
      throw e;
    }
    return query;
  }
  
  //
  // fields
  //
  private final MetadataCaches caches;
  private final Timestamp created;
  /**
   * Only run reads or writes this field. Fixed-rate executions on one scheduler never overlap, so
   * it is not shared between concurrent threads.
   */
  private Timestamp lastUpdated = null;
  private final JDBCCallProvider jdbc;
  private final CompoundPrincipal jdbcPrincipal;
  private final CompoundPrincipal principal;
  
  //
  // stmts
  //
  private static final Log LOG = Log.get(MetadataCacheSyncTask.class);
  /**
   * Joins each module to its company to get the tenant short name. It returns only modules
   * strictly newer than the watermark, sorted ascending, which the watermark update in run depends
   * on.
   */
  private static final String MODULES_SYNC = "select m.id, m.security_group_id, m.updated_on, c.short_name from wwv_flow_rt$modules m, wwv_flow_companies c where m.updated_on > :updated and c.provisioning_company_id = m.security_group_id order by m.updated_on";
  private static final Statement MODULES_SYNC_STMT = StatementBuilder.
    query().
    append(MODULES_SYNC).
    parameter("updated", Timestamp.class).
    build();
}
