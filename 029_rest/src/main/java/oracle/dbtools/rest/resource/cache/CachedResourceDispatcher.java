/*
 * A servlet dispatcher that puts the resource cache of the injected URL mapping target in front of
 * the JDBC resource dispatcher. Scoring goes to the cache first. The cache falls back to the JDBC
 * dispatcher when no cached entry matches or when a matched entry is evicted. Servicing always
 * goes straight to the JDBC dispatcher with the score that canDispatch returned.
 */
package oracle.dbtools.rest.resource.cache;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.ResourceDispatcherPriority;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides(DispatchableServlet.class)
@Priority(ResourceDispatcherPriority.CACHED)
public class CachedResourceDispatcher extends HttpServlet implements DispatchableServlet {

  private static final long serialVersionUID = 730369457495398996L;

  private final ResourceCache cache;

  private final DispatchableServlet target;

  @Inject
  CachedResourceDispatcher(URLMappingTargetIdentifier schema, SchemaCaches schemas,
      JDBCResourceDispatcher target) {
    // The cache is looked up once at construction, so each instance stays bound to one target's
    // cache.
    this.cache = schemas.schemaCache(schema).resources();
    this.target = target;
  }

  @Override
  public DispatchScore canDispatch(ServletRequest servletRequest) {
    // The target is passed as the loader the cache asks on a miss or after an eviction.
    DispatchScore score = cache.canDispatch((Dispatchable<ServletRequest>) target, servletRequest);
    return score;
  }

  @Override
  public void service(DispatchScore score, ServletRequest request, ServletResponse response)
      throws ServletException, IOException {
    // Servicing never consults the cache; the earlier score is simply handed to the target.
    target.service(score, request, response);
  }

}
