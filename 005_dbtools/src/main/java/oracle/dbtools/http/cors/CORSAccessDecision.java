/*
 * Maps the internal CORS access header to an allow or deny decision and writes the deny mark onto
 * a servlet response.
 */
package oracle.dbtools.http.cors;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.entities.EntityHeaders;

enum CORSAccessDecision {
  ALLOW, DENY;
  
  boolean addCorsResponseHeaders() {
    return this == ALLOW;
  }
    
  /**
   * A missing header means ALLOW; otherwise the value is upper-cased and matched by name, so
   * "deny" gives DENY and unknown text makes Enum.valueOf throw IllegalArgumentException.
   */
  static CORSAccessDecision valueOf(EntityHeaders responseHeaders) {
    final String header = responseHeaders.get(InternalHeaders.CORS_ACCESS);
    CORSAccessDecision decision = null;
    if(header == null) {
      decision = CORSAccessDecision.ALLOW;
    } else {
      decision = CORSAccessDecision.valueOf(
          header.toUpperCase());
    }
    return decision;
  }

  
  HttpServletResponse add(HttpServletResponse response) {
    if(this == DENY) {
      response.setHeader(InternalHeaders.CORS_ACCESS.name(), DENY.toString());
    }
    return response;
  }
}
