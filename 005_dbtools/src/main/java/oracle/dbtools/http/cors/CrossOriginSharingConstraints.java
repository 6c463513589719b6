/*
 * Supplies a route's cross-origin policy and allowed origins to the CORS checks.
 */
package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

public interface CrossOriginSharingConstraints {

  CrossOriginSharingPolicy policy();
  
  Iterable<String> allowedOrigins();

}
