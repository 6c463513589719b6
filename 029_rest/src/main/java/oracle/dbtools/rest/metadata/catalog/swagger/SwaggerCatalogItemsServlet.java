/*
 * Serves GET requests under /open-api-catalog/ for a specific path. It rebuilds the captured path
 * with a leading slash and hands the request to the OpenAPI generator when that generator accepts
 * it. Otherwise the Swagger generator serves it.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Retrieves either the OpenAPI catalog or the Swagger catalog for a path
 */
@Provides
@Dispatches(@PathTemplate("/open-api-catalog/:path*"))
public class SwaggerCatalogItemsServlet extends HttpServletBase{
   private final PathTemplates paths;
   private final SwaggerModelGenerator swaggerGenerator;
   private final OpenAPIModelGenerator openAPIGenerator;
   
   @Inject
   public SwaggerCatalogItemsServlet(PathTemplates paths, SwaggerModelGenerator swaggerGenerator, OpenAPIModelGenerator omodel) {
      this.paths = paths;
      this.swaggerGenerator = swaggerGenerator;
      this.openAPIGenerator = omodel;
   }

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      // The ":path*" capture has no leading slash, so one is prepended; a captured value of "hr/"
      // becomes "/hr/".
      String path = "/"+paths.matchedTemplate(request).parameters().get("path");
      //check if they want open-api model
      if (openAPIGenerator.canTransformRequest(request)) {
    	  openAPIGenerator.handleMetadata(request, response, path);
      } else {
    	  swaggerGenerator.handleMetadata(request, response, path);
      }
   }

   private static final long serialVersionUID = 653007079592405407L;

}
