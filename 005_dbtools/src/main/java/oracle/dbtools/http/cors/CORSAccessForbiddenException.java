/*
 * Builds the 403 problem raised when a cross-origin request is refused, and marks the refused
 * response as DENY. It is thrown by CrossOriginRequests.validateRequest. The DENY mark lets
 * CORSResponseFilter withhold the Access-Control headers from the error response.
 */
package oracle.dbtools.http.cors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.HttpErrors;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

class CORSAccessForbiddenException extends ForbiddenException {

  CORSAccessForbiddenException() {
    // The problem carries the audited FORBIDDEN code, the product error message and a reason that
    // points at the Origin header.
    super(PROBLEM.instance().using(ERROR).reason(reason()).build());
  }
  
  @Override
  public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // The error body is written first, and the DENY mark is added afterwards; the result of
    // super.service is returned unchanged.
    final boolean wroteResponseResult = super.service(request, response);
    CORSAccessDecision.DENY.add((HttpServletResponse) response);
    return wroteResponseResult;
  }

  /**
   * Ties the denial to the "Origin" request header, with the CORSAccessDenied message filled in
   * with the product abbreviation.
   */
  private static Reason reason() {
    return Reason.reason(
        "Origin",
        new TranslatableMessage(
            HttpMessages.class,
            "CORSAccessDenied",
            "",
            new Object[]{Version.INSTANCE.getProductAbbreviation()}));
  }

  private static final long serialVersionUID = 565612324928121257L;
  protected static final Problem PROBLEM = Problem.builder( HttpErrorCodes.FORBIDDEN, Problem.AUDIT).build();
  private static final String _ORIGINS_ALLOWED = "Origins Allowed";
  /**
   * The action text gets three arguments: the product abbreviation, the setting name
   * security.externalSessionTrustedOrigins and the "Origins Allowed" label.
   */
  private static final ProductErrorMessage ERROR = 
      ProductErrorMessages.from(
          HttpErrors.class, 13002)
          .action(
              new Object[]{
              Version.INSTANCE.getProductAbbreviation(),
              "security.externalSessionTrustedOrigins",
              _ORIGINS_ALLOWED})
          .build();
}
