/*
 * Runs MetadataCacheSyncTask against dynamic-proxy fakes of the JDBC provider, the query, the
 * caches and the pool. The fake query's execute returns two module rows with the same updated_on,
 * and the test checks that a TenantIdentifier built from each row's security_group_id and id
 * reaches the cache, in row order. Each fake answers hashCode, equals and toString itself and
 * passes every other call to its handler.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.cache.MetadataCache;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;

/**
 * The change scan of a pool's caches: each module the scan returns is invalidated in its cache.
 */
class MetadataCacheSyncTaskTest {

    /** An instance of the interface whose calls the handler answers, and whose identity is its own. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, InvocationHandler handler) {
        // The proxy handles identity methods itself, so two fakes are equal only if they are the
        // same instance; every other call goes to the handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> type.getSimpleName();
            default -> handler.invoke(proxy, method, args);
        });
    }

    @Test
    void modulesChangedAtTheSameTimeAreAllInvalidated() {
        // The rows' timestamp is five seconds after the time given to the task.
        Timestamp created = Timestamp.valueOf("2024-01-01 10:00:00");
        Timestamp changed = Timestamp.valueOf("2024-01-01 10:00:05");
        String[] columns = { "id", "security_group_id", "updated_on", "short_name" };
        // bind returns the proxy so chained bind calls keep working; execute returns the two rows;
        // anything else returns null.
        JDBCQuery query = fake(JDBCQuery.class, (proxy, method, args) -> switch (method.getName()) {
            case "bind" -> proxy;
            case "execute" -> ResultRows.rows(ResultRows.row(columns, 1, 12, changed, "HR"), ResultRows.row(columns, 2, 12, changed, "HR"));
            default -> null;
        });
        // Only query() returns the fake query.
        JDBCCallProvider jdbc = fake(JDBCCallProvider.class, (proxy, method, args) -> method.getName().equals("query") ? query : null);
        List<TenantIdentifier> invalidated = new ArrayList<>();
        // Any call on the cache records its first argument as the invalidated TenantIdentifier.
        MetadataCache cache = fake(MetadataCache.class, (proxy, method, args) -> invalidated.add((TenantIdentifier) args[0]));
        // Every method on the caches fake returns the same cache, so all invalidations are
        // collected in one list.
        MetadataCaches caches = fake(MetadataCaches.class, (proxy, method, args) -> cache);
        // a pool already of the APEX listener, which the task keeps as it is
        JDBCPrincipal pool = fake(JDBCPrincipal.class, (proxy, method, args) -> method.getName().equals("getName") ? "apex_al" : null);

        // run() is called directly on the test thread, so the list is complete when the assertion
        // reads it.
        new MetadataCacheSyncTask(jdbc, CompoundPrincipal.compound(pool), created, caches).run();
        // Both rows share security_group_id 12 and differ in id, so the result shows that both
        // rows with the same timestamp were invalidated.
        assertEquals(List.of(new TenantIdentifier(12, 1), new TenantIdentifier(12, 2)), invalidated);
    }
}
