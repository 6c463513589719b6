/*
 * Supplies ECIDs for a request. The attached ECID comes from a request attribute. The external
 * ECID comes from the configured trace header when one is set, and otherwise from that attribute
 * or the WebLogic context.
 */
package oracle.dbtools.http.ecid;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.ecid.WebLogicECID;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ECIDsProvider implements ECIDs {

  private final String traceHeader;

  @Inject
  public ECIDsProvider(@Optional @Named("request.traceHeaderName") String traceHeader) {
    this.traceHeader = traceHeader;
  }

  @Override
  public ECID ecid(HttpServletRequest request) {
    // The attribute must hold a CharSequence, or the cast throws ClassCastException.
    return ECID.from((CharSequence) request.getAttribute(ECID_ATTRIBUTE_NAME));
  }

  @Override
  public java.util.Optional<ECID> external(HttpServletRequest request) {
    
    // When a trace header is configured, only that header is consulted; if the header is missing
    // the result is empty, with no fallback.
    if (traceHeader != null) {
      String value = request.getHeader(traceHeader);
      return value == null ? java.util.Optional.empty() :
        java.util.Optional.of(ECID.from(value));
    }

    // Fall back to the WebLogic execution context when no ECID is attached to the request
    ECID ecid = ecid(request);
    return ecid == null ?  
      WebLogicECID.ecid() : java.util.Optional.of(ecid);
  }

}
