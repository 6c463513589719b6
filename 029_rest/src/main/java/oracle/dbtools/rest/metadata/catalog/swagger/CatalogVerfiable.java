/*
 * Lets a generator say whether it can answer a given request.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import javax.servlet.http.HttpServletRequest;

public interface CatalogVerfiable {
  boolean canTransformRequest(HttpServletRequest request);
}
