/*
 * Serves HTTP requests from resource templates read from the database. Matching and dispatch go to
 * the referenced ResourceTemplatesDispatcher, which is given a JDBCResourceTemplates lookup.
 * activate() throws NotAvailableException naming CachedResourceTemplateDispatcher when the
 * resource-module metadata cache is enabled, and then builds no lookup. The class also resolves
 * OAuth scopes by looking up the template for a path and returning its privilege id.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import java.io.IOException;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;
import oracle.dbtools.rt.resource.templates.cache.CachedResourceTemplateDispatcher;
import oracle.dbtools.rt.resource.templates.cache.MetadataCacheConfigurations;
import oracle.dbtools.rt.resource.templates.v2.ProtectedResourceTemplateMatch;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(priority=1)
public class JDBCResourceTemplateDispatcher extends UsesQuery implements ResourceDispatcher, OAuthScopeProvider
{
  @Reference private ResourceTemplatesDispatcher dispatcher;
  @Reference private JDBCCallProvider jdbc;
  
  /**
   * Set only in activate(); canDispatch, dispatch and scopeForPath depend on it being set.
   */
  private JDBCResourceTemplates resourceTemplates;
  
  @Override
  public Score canDispatch(final RequestEntity request)
  {
    return dispatcher.canDispatch(resourceTemplates, request);
  }

  @Override
  public HttpResource dispatch(final Score score, final RequestEntity request) throws IOException
  {
    return dispatcher.dispatch(resourceTemplates, score, request);
  }

  /**
   * Return the privilege group identifier governing a resource template identified by a path. 
   */
  @Override
  public TenantIdentifier scopeForPath(final CompoundPrincipal principal, final String path)
  {
    // A ConnectionPoolException gives the same null result as finding no matching template.
    try
    {
      final ProtectedResourceTemplateMatch match = resourceTemplates.resourceTemplate(principal, path);
      if(match == null)return null;
      return match.privilegeId();
    }
    catch(ConnectionPoolException eaten) {}
    return null;
  }  
  
  protected void activate(final ServiceProperties properties)
  {
    final MetadataCacheConfigurations confs = ServiceLocator.acquire(MetadataCacheConfigurations.class);
    final CacheConfiguration cacheConfig = confs.resourceModules();
    // With the resource-module cache enabled, the service refuses to activate, so
    // resourceTemplates is never assigned.
    if(cacheConfig.enabled())throw new NotAvailableException(CachedResourceTemplateDispatcher.class);
    resourceTemplates = new JDBCResourceTemplates(jdbc);
  }
}
