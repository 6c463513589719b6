/*
 * Authorizes a principal for a privilege scope by delegating to that principal's metadata cache,
 * which loads and keeps the privilege's roles. Activation throws NotAvailableException when
 * resource module caching is disabled, the same condition the cached dispatcher uses.
 */
package oracle.dbtools.rt.resource.templates.cache;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.BaseScopeAuthorizationPolicy;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

@Service(priority = 4)
public class CachedScopeAuthorizationPolicy extends BaseScopeAuthorizationPolicy
        implements ScopeAuthorizationPolicy {

    @Reference
    private MetadataCacheConfigurations cacheConfs;
    @Reference
    private MetadataCaches caches;

    /**
     * Reads the same resource modules setting as the dispatcher.
     */
    protected void activate(final ServiceProperties props) {
        final CacheConfiguration cacheConf = cacheConfs
                .resourceModules();
        if (!cacheConf.enabled()) {
            throw new NotAvailableException(CachedScopeAuthorizationPolicy.class);
        }
    }

    @Override
    protected AuthorizationPolicy.Access authorize(
            CompoundPrincipal principal,
            TenantIdentifier scopeId) {
        // A principal with no metadata cache yields PRINCIPAL_UNKNOWN, which is distinct from
        // NONE, the result for a known principal lacking the roles.
        MetadataCache cache = this.caches.get(principal);
        if (cache == null) {
            return AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
        }
        return cache.authorize(principal, scopeId);
    }

}
