/*
 * Serves requests from the per-principal metadata cache. It looks up the principal's MetadataCache
 * and hands it, with the request, to the shared ResourceTemplatesDispatcher. For OAuth it also
 * reports which privilege id guards a path. Activation throws NotAvailableException when resource
 * module caching is disabled in the configuration.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.io.IOException;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(priority = 2)
public class CachedResourceTemplateDispatcher implements
        ResourceDispatcher, OAuthScopeProvider {

    @Override
    public ResourceDispatcher.Score canDispatch(
            RequestEntity request) {
        // A principal with no cache is reported as NO_MATCH rather than raising an error.
        MetadataCache cache = tenantCache(request);
        if (cache == null) {
            return ResourceDispatcher.NO_MATCH;
        }
        return dispatcher.canDispatch(cache, request);
    }

    @Override
    public HttpResource dispatch(Score score,
            RequestEntity request) throws IOException {
        // Unlike canDispatch, this does not check for a missing cache; the cache is passed on as
        // found.
        MetadataCache cache = tenantCache(request);
        return dispatcher.dispatch(cache, score, request);
    }

    @Override
    public TenantIdentifier scopeForPath(
            CompoundPrincipal principal, String path) {
        // A principal without a cache has no scope.
        MetadataCache cache = tenantCache(principal);
        if (cache == null) {
            return null;
        }
        // Yields the privilege id of the template chosen for the path, or null when no template
        // matches, even after loading from the database.
        TenantIdentifier scopeId = cache.scopeForPath(path);
        return scopeId;
    }

    @Reference
    private MetadataCacheConfigurations cacheConfs;
    @Reference
    private MetadataCaches caches;
    @Reference
    private ResourceTemplatesDispatcher dispatcher;

    /**
     * Run on activation; it refuses to start the service when the resource module cache is
     * switched off.
     */
    protected void activate(ServiceProperties properties)
            throws Exception {
        CacheConfiguration cacheConf = cacheConfs
                .resourceModules();
        if (!cacheConf.enabled()) {
            throw new NotAvailableException(
                    CachedResourceTemplateDispatcher.class);
        }
    }

    private MetadataCache tenantCache(
            CompoundPrincipal principal) {
        MetadataCache cache = caches.get(principal);
        return cache;
    }

    private MetadataCache tenantCache(
            RequestEntity request) {
        CompoundPrincipal principal = request.principal();
        return tenantCache(principal);
    }

}
