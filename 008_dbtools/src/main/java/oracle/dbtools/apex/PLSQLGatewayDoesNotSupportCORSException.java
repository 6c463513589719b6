/*
 * Creates a forbidden error for a cross-origin request sent to the PL/SQL gateway. It wraps an
 * existing ForbiddenException and adds one "Origin" reason whose translatable message
 * ("ModApex.2") carries the request's Origin header, the server's own origin and the product
 * abbreviation.
 */
package oracle.dbtools.apex;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;

public class PLSQLGatewayDoesNotSupportCORSException extends ForbiddenException {


  private static final long serialVersionUID = 3633228326926353427L;

  public PLSQLGatewayDoesNotSupportCORSException(ServletRequest request, ForbiddenException e) {
    super(e, new Reason[] { reason( request ) });
  }

  private static Reason reason(ServletRequest request) {
    // The request must be an HttpServletRequest or the cast fails; the Origin header may be null
    // and is passed on as is.
    HttpServletRequest req = (HttpServletRequest)request;
    UriRequest uri = UriRequest.uriRequest(req);
    String requestOrigin = req.getHeader("Origin");
    String serverOrigin = uri.getOrigin();
    return Reason.reason("Origin",
        new TranslatableMessage(HttpMessages.class, "ModApex.2", "",
            new Object[] { requestOrigin, serverOrigin, Version.INSTANCE.getProductAbbreviation() })
    );
  }

}
