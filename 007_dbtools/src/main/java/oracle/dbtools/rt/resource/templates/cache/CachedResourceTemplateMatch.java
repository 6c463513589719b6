/*
 * A template match whose handlers are fetched per HTTP method on first use and then kept. Each
 * instance owns a small Guava loading cache keyed by method name, filled by a
 * ResourceHandlerCacheLoader bound to the principal and the template's id.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.jdbc.ResourceTemplateMatchBase;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

class CachedResourceTemplateMatch extends
        ResourceTemplateMatchBase {

    public CachedResourceTemplateMatch(JDBCCallProvider jdbc,
            CompoundPrincipal principal,
            ResourceModule module, TenantIdentifier privilegeId, ResourceTemplate template) {
        super(principal, module, privilegeId, template);
        ResourceHandlerCacheLoader loader = new ResourceHandlerCacheLoader(
                jdbc, principal, template.id());
        // The initial capacity only sizes the table. No bound or expiry is set, so a loaded
        // handler stays for the life of this match.
        this.handlers = CacheBuilder.newBuilder()
                .initialCapacity(4).build(loader);
    }

    @Override
    protected ResourceHandler handler(String method) {
        // The first call for a method loads through the loader, and later calls for the same
        // method reuse the result. For example, the first GET queries and the second GET does not.
        // Loader failures surface as unchecked exceptions.
        ResourceHandler handler = handlers
                .getUnchecked(method);
        return handler;
    }

    private final LoadingCache<String, ResourceHandler> handlers;

}
