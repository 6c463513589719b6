/*
 * Serves static files packaged on the class path under "adplineage-content/" for GET requests
 * under "/_adplmd/", as an injectable servlet that is active only when "feature.sdw" enables it.
 * The constructor builds the resource handler once, and each GET request is passed to it.
 */
package oracle.adplineage;

import java.io.IOException;
import java.sql.Connection;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The wildcard template captures any sub-path as resourcePath and may overlap other routes, while
 * the second template matches the bare root.
 */
@Dispatches({
  @PathTemplate(value = "/_adplmd/:resourcePath*", overlaps = true),
  @PathTemplate(value = "/_adplmd/")
})
@EnabledBy("feature.sdw")
@Provides
public class AAPLMDResources extends HttpServletBase {
  private final HttpResourceHandler httpResources;

  private static final long serialVersionUID = -7142806878758849926L;

  @Inject
  AAPLMDResources(ClassLoaderResources classLoaderResources, HttpResources httpResources, Connection conn) {
    Resources resources = ResourcesContainer.builder(classLoaderResources).base("adplineage-content/").build();
    // This base path matches the "_adplmd" prefix in the dispatch templates, so changing one means
    // changing the other.
    this.httpResources = httpResources.serve(resources).basePath("_adplmd").build();

  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Only GET is overridden, and the shared handler writes the whole response for the requested
    // path.
    httpResources.service(req, resp);
  }


}
