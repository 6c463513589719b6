/*
 * Caches mappings by key in a Guava LoadingCache that the supplied loader fills on demand. A
 * lookup can either load missing entries or read only what is already cached. An absent mapping is
 * signalled inside the cache by a private exception and turned back into an empty Optional, so
 * nothing is stored for it. refresh reloads one key and falls back to the caller's copy when
 * nothing ends up cached.
 */
package oracle.dbtools.url.mapping.tenant;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.plugin.api.logging.Log;

public class TenantMappingCache<K, V extends TenantMapping> {

    private static class TenantMappingNotFoundException extends IOException {

        private static final long serialVersionUID = 8688422445456112212L;

        TenantMappingNotFoundException() {
            super();
        }

    }

    private final class CacheLoader extends com.google.common.cache.CacheLoader<K, V> {
        private final TenantMapping.Loader<K, V> loader;
        private final Log log;

        private CacheLoader(Log log, TenantMapping.Loader<K, V> loader) {
            this.log = log;
            this.loader = loader;
        }

        @Override
        public V load(K id) throws IOException {
            Optional<V> mapping = loader.load(id);
            if (mapping.isPresent()) {
                return mapping.get();
            }
            // Guava cannot hold a null value, so an empty result is thrown instead; failed loads
            // are not cached, so the next get for the same key calls the loader again.
            throw new TenantMappingNotFoundException();
        }

        @Override
        public ListenableFuture<V> reload(K key, V oldValue) throws Exception {
        	 try {
                 // The default reload calls load synchronously; failures are logged at fine level
                 // and rethrown, and Guava's refresh then keeps any old value.
                 return super.reload(key, oldValue);
             } catch (TenantMappingNotFoundException e) {
                 log.fine("A mapping no longer exists for: " + key.toString());
                 throw e;
             } catch (Exception e) {
                 log.fine("Error occurred during refresh of: " + key.toString());
                 log.fine(e.getCause());
                 throw e;
             }
        }
     
    }

    private final LoadingCache<K, V> mappings;

    public TenantMappingCache(Log log, TenantMapping.Loader<K, V> loader) {
        // No size limit or expiry is set, so entries stay until clear or until a refresh replaces
        // them.
        this.mappings = CacheBuilder.newBuilder().build(new CacheLoader(log, loader));
    }

    public TenantMappingCache<K, V> clear() {
        this.mappings.invalidateAll();
        this.mappings.cleanUp();
        return this;
    }

    public Optional<V> mapping(K id, boolean load) throws IOException {
        if (load) {
            try {
                V match = mappings.get(id);
                return Optional.of(match);
            } catch (ExecutionError | UncheckedExecutionException | ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof TenantMappingNotFoundException) {
                    return Optional.empty();
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IllegalStateException(e);
            }
        } else {
            V match = mappings.getIfPresent(id);
            return Optional.ofNullable(match);
        }
    }

    public Optional<V> refresh(K id, V existing) {
        mappings.refresh(id);
        // If the key was never cached and the reload failed, nothing is present and the caller's
        // mapping is returned, so the result is never empty.
        V refreshed = mappings.getIfPresent(id);
        if (refreshed == null) {
            return Optional.of(existing);
        }
        return Optional.of(refreshed);

    }

}
