/*
 * Builds a MetadataCache for one cache key. It first checks that the key's principal carries a
 * tenant, and fails before any connection is opened if it does not. It then opens a transaction on
 * the principal rewritten for the ApexListener connection pool and reads the database's current
 * time once. That time is handed to MetadataCacheImpl as the cache's creation stamp, together with
 * the original principal. The result, query and transaction are closed in the finally block
 * whether the read succeeds or throws.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.CacheLoader;

import java.sql.Timestamp;
import java.util.Iterator;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

final class MetadataCacheLoader extends CacheLoader<MetadataCacheIdentifier, MetadataCache> {
  @Override
  public MetadataCache load(MetadataCacheIdentifier key) throws Exception {
    JDBCCallProvider jdbc = ServiceLocator.acquire(JDBCCallProvider.class);
    MetadataCacheConfigurations confs = ServiceLocator.acquire(MetadataCacheConfigurations.class);
    CompoundPrincipal principal = key.principal();
    //
    // swap JDBCPrincipal with the ApexListener connection pool
    //
    CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
    Transaction txn = null;
    JDBCQuery call = null;
    Iterator<ResultRow> results = null;
    Timestamp created = null;
    try {
      TenantPrincipal tenant = TenantPrincipal.tenant(principal);
      if (!TenantPrincipal.hasTenant(tenant)) {
        // Callers load through LoadingCache.get, so this exception reaches them wrapped in an
        // ExecutionException.
        throw new IllegalStateException();
      }
      txn = jdbc.transaction(apexListener);
      // The time comes from the database, not the local clock. The sync task later compares it
      // with module updated_on values written by the same database, so both sides use one clock.
      call = jdbc.query(txn, CREATED, false);
      results = call.execute();
      // The query should always return one row. An empty result is treated as a broken connection
      // state rather than returning a cache with a null creation time.
      if (!results.hasNext()) {
        throw new IllegalStateException();
      }
      created = results.next().get("created", Timestamp.class);
    } finally {
      // Closing runs in reverse order of opening, even when the tenant check or the query throws.
      Closeables.close(results, call, txn);
    }
    // The original principal is passed, not the ApexListener one, so the cache keeps the tenant
    // and pool of the request that loaded it.
    return new MetadataCacheImpl(jdbc, confs, principal, created);
  }
  
  //
  // stmts
  //
  private static final Statement CREATED = StatementBuilder.query(
    "select sysdate created from dual"
  );
}
