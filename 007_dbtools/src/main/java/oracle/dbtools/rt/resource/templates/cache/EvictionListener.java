/*
 * Logs at FINEST each key removed from a Guava cache keyed by TenantIdentifier, naming the cache
 * after the value type's simple name. Guava calls it for explicit invalidations as well as
 * evictions.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

class EvictionListener<T> implements
        RemovalListener<TenantIdentifier, T> {

    EvictionListener(Class<T> type, Log log) {
        this.type = type;
        this.log = log;
    }

    @Override
    public void onRemoval(
            RemovalNotification<TenantIdentifier, T> notification) {
        // For example: "Removed: <key> from: CachedPrivilege cache".
        log.finest("Removed: " + notification.getKey()
                + " from: " + type.getSimpleName()
                + " cache");
    }

    private final Log log;
    private final Class<T> type;

}
