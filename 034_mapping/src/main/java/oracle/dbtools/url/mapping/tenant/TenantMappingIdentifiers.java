/*
 * Derives the tenant mapping identifier for a request from its host. When the
 * security.externalHostMappingHeader setting is configured, an HTTP request's host comes from that
 * header. Otherwise, or for a non-HTTP request, the request's server name is used.
 */
package oracle.dbtools.url.mapping.tenant;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class TenantMappingIdentifiers {

    private final String hostMappingHeader;
    private final Log log;

    @Inject
    public TenantMappingIdentifiers(Log log, @Optional @Named("security.externalHostMappingHeader") String hostMappingHeader) {
        this.hostMappingHeader = hostMappingHeader;
        this.log = log;
        if (this.hostMappingHeader != null) {
            this.log.finest("TenantMappingIdentifiers using " + this.hostMappingHeader + " for " + "security.externalHostMappingHeader");
        }
    }

    public TenantMappingIdentifier from(ServletRequest request) {
        // If hostMappingHeader is present, use this to override the server name
        if (hostMappingHeader != null && request instanceof HttpServletRequest) {
            String publicHost = ((HttpServletRequest) request).getHeader(hostMappingHeader);
            if (publicHost != null) {
                log.finest("TenantMappingIdentifiers using " + publicHost + " as the TenantMappingIdentifier value");
                return TenantMappingIdentifier.ofHost(publicHost);
            } else {
                log .warning("Can not find a value for " + hostMappingHeader + " header in the http request. This is a required header and MUST be provided by jetty AclFilter which gets the value from broker. Please check the broker and jetty logs.");
                // A configured but missing header does not fail the request here: every such
                // request gets the identifier unknown_tenant, so they all share one lookup and
                // cache key.
                return TenantMappingIdentifier.ofHost("unknown_tenant");
            }
        }
        // The container's server name is lowercased by ofHost, so host names that differ only in
        // case map the same way.
        return TenantMappingIdentifier.ofHost(request.getServerName());
    }

}
