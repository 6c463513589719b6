/*
 * Defines a tenant-specific request handler, the loader contract that produces one, the kinds of
 * failure a load can report, and a test for errors that point to stale metadata.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * Mapping to tenant specific instances.
 */
public interface TenantMapping {

    enum LoaderError {
        UNAUTHORIZED,
        UNAVAILABLE,
        UNEXPECTED,
        UNREACHABLE
    }

    interface Loader<K, V extends TenantMapping> {

        interface ExceptionTrait {

            LoaderError tenantMappingLoadError();

        }

        Optional<V> load(K id) throws IOException;

    }

    default Optional<TenantIdentifier> tenant() {
        return Optional.empty();
    }

    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

    /**
     * Declared again so implementations define value equality; the dispatcher uses equals to
     * compare a stale mapping with its refreshed one.
     */
    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    /**
     * True only for runtime errors that carry ServiceUnavailableTrait and whose error reports
     * possibly stale metadata; the dispatcher uses this to decide whether to refresh and retry.
     */
    default boolean isStale(RuntimeException error) {
        return error instanceof ServiceUnavailableTrait && ((ServiceUnavailableTrait) error).error().mayHaveStaleMetadata();
    }

}
