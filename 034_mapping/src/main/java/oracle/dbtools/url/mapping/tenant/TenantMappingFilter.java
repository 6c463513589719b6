/*
 * A servlet filter that sends each request either to the node mapping or to a tenant mapping found
 * by the request's identifier. The node mapper is asked first, and the tenant cache is consulted,
 * loading if needed, only when the node mapper declines. A tenant mapping that is found has its
 * tenant recorded in the request tracing context and runs through the dispatcher that retries
 * stale mappings. Otherwise the node mapping handles the request, and when neither exists the
 * request fails as not found.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.node.NodeURLMapper;

@Priority(ring = 1, value = Integer.MAX_VALUE)
@Provides
public class TenantMappingFilter extends HttpFilter implements Filter {

    private final TenantMappingDispatcher<TenantMapping> dispatcher;
    private final TenantMappings mappings;
    private final NodeURLMapper node;

    @Inject
    TenantMappingFilter(Log log, NodeURLMapper node, TenantMappings mappings) {
        this.node = node;
        this.mappings = mappings;
        // The dispatcher's refresh callback reloads the mapping for the same request through
        // TenantMappings.
        this.dispatcher = new TenantMappingDispatcher<>(log, mappings::refresh);
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Computed before the lookup and on every request, so the not-found error can report it.
        TenantMappingIdentifier id = mappings.id(request);
        Optional<TenantMapping> mapping = Optional.empty();
        Optional<URLMapping> nodeMapping = Optional.empty();
        // Timing covers only the node check and the tenant load; stopping it in finally ends it
        // even on failure, and the dispatching that follows is not counted.
        ExecutionTiming timing = timing(request);
        try {
            // The node mapping is tried first, so requests a dispatchable servlet can handle never
            // reach a tenant mapping, whether or not one is cached for the host.
            nodeMapping = Optional.ofNullable(node == null ? null : node.map(request));
            if (!nodeMapping.isPresent()) {
            	mapping = mappings.mapping(id, true);
            }
        } catch (IOException e) {
            // Loader I/O failures become a service-unavailable error that keeps the cause for
            // tenantMappingLoadError.
            throw TenantMappingUnavailableException.from(e);
        } finally {
            timing.stop();
        }
        if (mapping.isPresent()) {
            TenantMapping tenantMapping = mapping.get();
            injectTenantIdentifier(request, tenantMapping);
            dispatcher.dispatch(tenantMapping, request, response, chain);            
        } else {
        	if (nodeMapping.isPresent()) {
        		//only proceed if node mapping is valid                
                URLMapping urlMapping = nodeMapping.get();
                urlMapping.doFilter(request, response, chain);      	
        	} else {
            // Uses this package's NotFoundException subclass, carrying the identifier's text.
            throw new TenantMappingNotFoundException(id.toString());
        	}
        }
    }

    private void injectTenantIdentifier(HttpServletRequest request, TenantMapping mapping) {
        Optional<TenantIdentifier> tenant = mapping.tenant();
        if (tenant.isPresent()) {
            ServletRequests.getInstance()
                    .services(request)
                    .acquire(RequestTracingContext.class)
                    .tenant(tenant.get());
        }
    }

    /**
     * Starts the URL_MAPPING timer from the request's ExecutionTimers service; the caller must
     * stop it.
     */
    private ExecutionTiming timing(HttpServletRequest request) {
        return ServletRequests.getInstance()
                .services(request)
                .acquire(ExecutionTimers.class)
                .timer(TimingPoints.URL_MAPPING)
                .start();
    }

}
