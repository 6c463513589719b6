/*
 * Runs a tenant mapping on a request and recovers once from stale metadata. When the mapping fails
 * with an error it judges stale, the supplied refresh function is asked for a replacement. If the
 * replacement differs from the old mapping, the request is run again through it.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

public class TenantMappingDispatcher<V extends TenantMapping> {

    private final Log log;

    private final BiFunction<HttpServletRequest, V, Optional<V>> refresh;

    public TenantMappingDispatcher(Log log, BiFunction<HttpServletRequest, V, Optional<V>> refresh) {
        this.log = log;
        this.refresh = refresh;
    }

    public final void dispatch(V mapping, HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        log.fine("Mapped request to: " + mapping);
        try {
            mapping.doFilter(request, response, chain);
        } catch (RuntimeException e) {
            if (mapping.isStale(e)) {
                log.fine("Mapping: " + mapping + " is stale");
                Optional<V> refreshed = refresh.apply(request, mapping);
                // The original error is rethrown when there is no replacement or the refresh
                // returned an equal mapping, so an unchanged mapping is never run twice.
                if (!refreshed.isPresent() || mapping.equals(refreshed.get())) {
                    log.fine("Failed to refresh tenant mapping: " + mapping);
                    throw e;
                }
                V refreshedMapping = refreshed.get();
                log.fine("Refreshed mapping: " + mapping + " to: " + refreshedMapping);
                log.finer(e);
                // Only one retry happens: any error from the refreshed mapping propagates
                // unhandled.
                refreshed.get().doFilter(request, response, chain);
            } else {
                throw e;
            }
        }
    }

}
