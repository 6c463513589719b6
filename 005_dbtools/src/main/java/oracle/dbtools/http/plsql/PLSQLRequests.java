package oracle.dbtools.http.plsql;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;

/**
 * Static utility methods for recognizing PL/SQL Gateway requests.
 */
public abstract class PLSQLRequests {

  /**
   * Not instantiable: the constructor is private and the class abstract.
   */
  private PLSQLRequests() {
    // no-op
  }

  /**
   * Determine whether a given request is a candidate for the PL/SQL Gateway.
   *
   * @param request the request
   * @return true if the request is for the PL/SQL Gateway
   */
  public static boolean matches(final ServletRequest request) {
    boolean matches = false;

    if (request instanceof HttpServletRequest) {
      final HttpServletRequest req = (HttpServletRequest) request;
      // A request to the bare context path, such as "/i", never matches here.
      if (checkForTrailingSlashOnContextPath(req)) {
        final String method = req.getMethod();
        final String path = path(req);
        // Read methods may address a procedure or a static resource. POST may address only a
        // procedure, and only with an acceptable content type.
        if ("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method)) {
          matches = matches(path);
        } else if ("POST".equalsIgnoreCase(method)) {
          matches = acceptable(req.getContentType());
          if (matches) {
            matches = matchesPLSQLGatewayCall(path);
          }
        }
      }
    }

    return matches;
  }

  /**
   * Determine whether a given resource path is a candidate for the PL/SQL Gateway.
   *
   * @param path the resources path (excluding any ORDS base path or schema)
   * @return true if the request is for the PL/SQL Gateway
   */
  public static boolean matches(String path) {
    return matchesPLSQLGatewayCall(path) || matchesAPEXStaticResource(path);
  }

  /**
   * Determine whether a given request is a read request for an APEX static resource.
   *
   * @param request the request
   * @return true if the request is for an APEX static resource
   */
  public static boolean matchesAPEXStaticResource(final ServletRequest request) {
    boolean matches = false;

    if (request instanceof HttpServletRequest) {
      final HttpServletRequest req = (HttpServletRequest) request;
      if (checkForTrailingSlashOnContextPath(req)) {
        final String method = req.getMethod();
        final String path = path(req);
        if ("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method)) {
          matches = matchesAPEXStaticResource(path);
        }
      }
    }

    return matches;
  }

  /** Return true if the content type matches the form data or multipart types. */
  private static boolean acceptable(String contentType) {
    boolean acceptable = false;

    // No content type at all counts as acceptable.
    if (null == contentType) {
      // the PL/SQL gateway accepts requests without a content type
      acceptable = true;
    } else {
      final ContentType mediaType = ContentType.contentType(contentType);
      // Accepts form data or any multipart type. Any other type, such as JSON, rejects the POST.
      acceptable = mediaType.matches(ContentTypes.FORM_DATA) || ContentType.isMultipart(contentType);
    }

    return acceptable;
  }

  /**
   * Check that the request is not addressed to the bare context path (other than "/").
   * For example, /i rather than /i/
   *
   * @param request the request
   * @return false if the request URI is the context path without a trailing slash
   */
  private static boolean checkForTrailingSlashOnContextPath(HttpServletRequest request) {
    String absolutePath = request.getRequestURI();
    String contextPath = request.getContextPath();
    if (contextPath.equals(absolutePath) && !"/".equals(contextPath)) {
      return false;  //the trailing slash is missing
    }
    return true;
  }

  /**
   * @return true if the request resource path matches a static resource for an APEX Application
   */
  private static boolean matchesAPEXStaticResource(final String path) {
    // static resources are served from paths under /r/
    return path.startsWith(APEX_STATIC_RESOURCES_SERVICE_PREFIX);
  }

  /**
   * Only GET, HEAD and OPTIONS requests are checked against this prefix.
   */
  private static final String APEX_STATIC_RESOURCES_SERVICE_PREFIX = "/r/";

  /**
   * @return true if the request resource path matches a PL/SQL Gateway call
   */
  private static boolean matchesPLSQLGatewayCall(String path) {

    boolean matches = false;

    // the PL/SQL gateway accepts the root path or a single segment naming a procedure
    if (path.isEmpty() || path.equals("/")) {
      matches = true;
    } else if (!path.endsWith("/")) {

      if (path.startsWith("/")) {
        path = path.substring(1);
      }

      // More than one segment never matches. For example, "/a/b" splits into two.
      final String[] segments = path.split("/");
      if (segments.length == 1) {

        final String segment = segments[0];
        // procedure names - mixed case and unquoted is acceptable, optionally prefixed with '!'
        matches = segment.matches("^!?(\\p{Alpha}[\\p{Alnum}|_|$|#]*)(\\.\\p{Alpha}[\\p{Alnum}|_|$|#]*){0,2}$");
      }
    }

    return matches;
  }

  /** Return the request resource path. */
  private static String path(HttpServletRequest req) {
    String path = req.getRequestURI();
    // The context path is stripped. For example, URI "/ords/hr/p" with context "/ords/hr" gives
    // "/p".
    path = path.substring(req.getContextPath().length());
    return path;
  }

}
