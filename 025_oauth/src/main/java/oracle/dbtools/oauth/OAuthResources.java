/*
 * Serves static OAuth files packaged on the class loader under the oauth-content/ folder for
 * requests below /oauth/. The constructor builds a resource set rooted at that folder and wraps it
 * in an HTTP handler with base path oauth. Both GET handling and the authorization constraint are
 * then delegated to that handler, so access rules come from the served resources rather than this
 * servlet.
 */
package oracle.dbtools.oauth;

import java.io.IOException;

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
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Serves the static OAuth content resources.
 */
@Provides
@Dispatches({
  @PathTemplate(value="/oauth/:resourcePath*", overlaps=true),
  @PathTemplate("/oauth/")
})
public class OAuthResources extends HttpServletBase {
  // Built once in the constructor and shared by every request; it answers both the authorization
  // check and the GET itself.
  private final HttpResourceHandler httpResources;

  @Override
  public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
      // Lets the resource handler decide what authorization a path needs before doGet runs.
      return httpResources.getConstraint(request);
  }
  
  @SuppressWarnings("unused")
  @Inject
  OAuthResources(ClassLoaderResources classLoaderResources,
    HttpResources httpResources,
    PathTemplates pathTemplates, IOStreams streams) 
  {    
    // Roots lookups at oauth-content/ on the class loader, so request paths resolve only inside
    // that folder.
    Resources resources = ResourcesContainer.builder(classLoaderResources).base("oauth-content/").build();    
    this.httpResources = httpResources.serve(resources).basePath("oauth").build();
  }
  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
  	// Only GET is overridden, so other HTTP methods fall back to the base servlet's handling.
  	httpResources.service(req, resp);
  }
  
  private static final long serialVersionUID = -8547861943203551044L;
}
