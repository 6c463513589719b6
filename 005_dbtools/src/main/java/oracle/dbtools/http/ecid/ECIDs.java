/*
 * Resolves the ECID for a servlet request, either one stored as a request attribute or one
 * supplied from outside.
 */
package oracle.dbtools.http.ecid;

import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

public interface ECIDs {

  static final String ECID_ATTRIBUTE_NAME = "oracle.dbtools.http.ecid";

  public Optional<ECID> external(HttpServletRequest request);

  public ECID ecid(HttpServletRequest request);

  /**
   * Only valid for an HttpServletRequest; any other request type fails the cast with
   * ClassCastException.
   */
  public default ECID ecid(ServletRequest req) {
    return ecid((HttpServletRequest)req);
  }
}
