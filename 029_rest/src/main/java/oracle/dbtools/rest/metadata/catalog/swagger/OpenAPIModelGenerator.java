/*
 * Generator contract for OpenAPI documents. handleMetadata answers a metadata request for a
 * target, writeJSONSwagger writes a module's document to the response, and transformToOpenAPIUri
 * maps a URI to a TransformedURIEntity.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;

public interface OpenAPIModelGenerator extends CatalogVerfiable {

  void handleMetadata(HttpServletRequest request, HttpServletResponse response, String target)
          throws IOException;

  public TransformedURIEntity transformToOpenAPIUri(String uri);

  void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module)
          throws JSONIOException, IOException;

}
