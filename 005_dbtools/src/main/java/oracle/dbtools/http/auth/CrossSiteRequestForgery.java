/*
 * Stores a per-request CSRF token as a request attribute and checks it against the token a client
 * submits as a request parameter.
 */
package oracle.dbtools.http.auth;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.HttpServletRequestBuilder;

public abstract class CrossSiteRequestForgery
{
  /**
   * Returns null when no token was attached; the cast assumes the attribute holds a String.
   */
  public static String sessionCSRFToken(HttpServletRequest request)
  {
    return (String)request.getAttribute(CSRF_TOKEN_ATTRIBUTE);
  }

  public static HttpServletRequestBuilder sessionCSRFToken(HttpServletRequestBuilder request, String csrfToken)
  {
    return request.addAttribute(CSRF_TOKEN_ATTRIBUTE, csrfToken);
  }

  /**
   * Both arguments must be non-null; a missing parameter under both names fails the check, and the
   * current name wins when both are sent.
   */
  public static boolean validateCSRFToken(String expectedToken, HttpServletRequest request)
  {
    Objects.requireNonNull(expectedToken);
    Objects.requireNonNull(request);
    String actualToken = request.getParameter(CSRF_TOKEN_FIELD);
    // Fall back to the deprecated field name using -
    if (actualToken == null) {
      actualToken = request.getParameter(OLD_CSRF_TOKEN_FIELD);
    }
    if (actualToken == null)
    {
      return false;
    }

    return expectedToken.equals(actualToken);
  }
  
  private static final String CSRF_TOKEN_ATTRIBUTE = "__csrf_token__";
  public static final String CSRF_TOKEN_FIELD = "csrf_token";
  @Deprecated
  public static final String OLD_CSRF_TOKEN_FIELD = "csrf-token";
}
