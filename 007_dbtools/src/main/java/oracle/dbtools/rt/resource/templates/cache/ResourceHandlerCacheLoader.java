/*
 * Loads resource handlers keyed by a method string. Each lookup is delegated to
 * JDBCResourceHandlerLoader with the principal and template identifier fixed at construction.
 * Because one loader is bound to a single principal and template pair, each template needs its own
 * loader and cache.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.CacheLoader;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.jdbc.JDBCResourceHandlerLoader;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;

class ResourceHandlerCacheLoader extends CacheLoader<String, ResourceHandler> {
  ResourceHandlerCacheLoader(JDBCCallProvider jdbc, CompoundPrincipal principal, TenantIdentifier templateId) {
    this.loader = new JDBCResourceHandlerLoader(jdbc);
    this.principal = principal;
    this.templateId = templateId;
  }
  
  @Override
  public ResourceHandler load(String method) throws Exception {
    // A new JDBC load runs on every call. Holding onto results is left to the Guava cache using
    // this loader.
    return loader.load(principal, templateId, method);
  }
  
  private final JDBCResourceHandlerLoader loader;
  private final CompoundPrincipal principal;
  private final TenantIdentifier templateId;
}
