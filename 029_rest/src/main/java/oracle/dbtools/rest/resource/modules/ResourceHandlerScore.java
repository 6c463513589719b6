/*
 * A dispatch score for a matched resource handler that also carries common metadata, a route
 * pattern and CORS constraints. It exposes the generator metadata used to serve the request.
 * handler(request) narrows the score to the handler for one request and throws
 * MethodNotAllowedException when none fits.
 */
package oracle.dbtools.rest.resource.modules;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

public interface ResourceHandlerScore
    extends DispatchScore, HasCommonMetaData, HasRoutePattern, CrossOriginSharingConstraints {
  ResourceGeneratorMetadata resourceGeneratorMetadata();
  
  ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException;
}
