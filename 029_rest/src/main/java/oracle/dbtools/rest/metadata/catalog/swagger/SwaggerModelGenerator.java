/*
 * Contract for generators that serve a catalog document for a path. handleMetadata writes the
 * response for a request, writeJSONSwagger writes an already built Module, and
 * transformToOpenAPIUri converts a URI into a TransformedURIEntity.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;

public interface SwaggerModelGenerator extends CatalogVerfiable{
	   /**
	    * Receives the path with a leading slash, as built by SwaggerCatalogItemsServlet.
	    */
	   void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException;

	   TransformedURIEntity transformToOpenAPIUri(String uri);

	   void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module fullMetaData_open) throws JSONIOException, IOException;
}
