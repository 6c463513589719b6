/*
 * Serves packaged static content over HTTP under the /_adpdi/ path. The constructor builds one
 * resource handler, rooted at the adpdi-content/ folder of the class loader's resources and
 * mounted at base path _adpdi. Each GET request is handed to that handler, which resolves the file
 * from the request path and writes the response. The servlet is dispatched only when the
 * feature.sdw setting enables it.
 */
package oracle.dataingest;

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
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides
@EnabledBy("feature.sdw")
@Dispatches({
  // The wildcard template captures any nested path after /_adpdi/, such as /_adpdi/js/app.js, and
  // is marked as overlapping other routes.
  @PathTemplate(value = "/_adpdi/:resourcePath*", overlaps = true),
  @PathTemplate("/_adpdi/")
})
public class ADPDIResources extends HttpServletBase {
  private final HttpResourceHandler httpResources;
  private static final long serialVersionUID = -7142806878758849926L;

  @Inject
  ADPDIResources(ClassLoaderResources classLoaderResources, HttpResources httpResources, PathTemplates pathTemplates, Connection conn) {
    Resources resources =
      ResourcesContainer.builder(classLoaderResources).base("adpdi-content/").build();
    this.httpResources =
      (HttpResourceHandler) httpResources.serve(resources).basePath("_adpdi").build();
  }

  @Override
  protected void doGet(final HttpServletRequest req,
    final HttpServletResponse resp) throws ServletException, IOException {
    this.httpResources.service(req, resp);
  }
}
