/*
 * Captures the request-line parts of a servlet request, together with an ECID and an optional
 * tenant, for tracing errors. The factory method reads the method, server name, URI, query string
 * and protocol, and it requires the ECID and host to be non-null. As a RequestLine, its request
 * target is a sanitised rendering: the leading slash is restored, disallowed characters are
 * replaced by underscores, and the query is abbreviated to 64 characters. The tenant is the only
 * non-final field and is set afterwards through the fluent setter.
 */
package oracle.dbtools.http.errors;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.http.RequestLine;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;

public class RequestTracingContext implements RequestLine {
  /**
   * Error-ID
   */
  private final ECID ecid;

  /**
   * Tenant, null if the request is not associated with any particular tenant
   */
  private TenantIdentifier tenant;

  /**
   * Host (server)
   */
  private final String host;

  /**
   * GET, POST ...
   */
  private final String method;

  /**
   * Requested target
   */
  private final String path;

  /**
   * Always included in requested target.
   * 
   * @see #requestTarget()
   */
  private final String queryString;

  /**
   * Protocol version of the request
   */
  private final String version;

  private RequestTracingContext(final String method, final String host, final String path, final String queryString, final ECID ecid, final String version) {
    this.method = method;
    this.host = host;
    this.path = path;
    this.queryString = queryString;
    this.ecid = ecid;
    this.version = version;
  }

  /**
   * This fluent setter mutates and returns this same instance, so the tenant can change after the
   * context has been handed out.
   */
  public RequestTracingContext tenant(TenantIdentifier tenant) {
    this.tenant = tenant;
    return this;
  }

  public Optional<TenantIdentifier> tenant() {
    return Optional.ofNullable(tenant);
  }

  public ECID ecid() {
    return ecid;
  }

  public String host() {
    return host;
  }

  public String method() {
    return method;
  }

  @Override
  public String requestTarget() {
    return safePath();
  }

  public String safePath() {
    final StringBuilder b = new StringBuilder();
    // The stored path has had its leading slash stripped, so exactly one is added back. For
    // example, URI /ords/x with query a=b gives /ords/x?a=b.
    b.append("/");
    b.append(escapeNonLegalURICharacters(this.path));
    // A request without a query string yields just the path, with no trailing question mark.
    if (this.queryString != null) {
      b.append("?");
      b.append(escapeNonLegalURICharacters(Text.abbreivate(this.queryString, 64)));
    }
    return b.toString();
  }

  @Override
  public String version() {
    return version;
  }

  public static RequestTracingContext from(final HttpServletRequest request, final ECID ecid) {
    final String host = request.getServerName();
    final String method = request.getMethod();
    final String path = path(request);
    final String queryString = request.getQueryString();
    final String version = request.getProtocol();
    // Only ecid and host are checked. The path is never null because it is built from a
    // StringBuilder, and a null query string is handled in safePath.
    Objects.requireNonNull(ecid);
    Objects.requireNonNull(host);
    return new RequestTracingContext(
                                     method,
                                     host,
                                     path,
                                     queryString,
                                     ecid,
                                     version);
  }

  private static final String escapeNonLegalURICharacters(final String text) {
    // text must not be null. Both callers pass either the built path or a non-null query string.
    final int length = text.length();
    final StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; ++i) {
      final char c = text.charAt(i);
      // This replaces control characters and space (below '!'), angle brackets, the double quote,
      // and everything above '{' (that is '|', '}', '~', DEL and all non-ASCII) with '_'. For
      // example, "a b<c" becomes "a_b_c".
      if (c < '!' || c == '<' || c == '>' || c == '"' || c > '{') {
        b.append('_');
      }
      else {
        b.append(c);
      }
    }
    return b.toString();
  }

  private static String path(final HttpServletRequest request) {
    final StringBuilder b = new StringBuilder();
    final String requestUri = request.getRequestURI();
    // A null or empty URI yields an empty path, so the request target becomes "/".
    if (!NullOrEmpty.nullOrEmpty(requestUri)) {
      // Only one leading slash is removed, so that safePath can prepend exactly one. For example,
      // "/ords/x" becomes "ords/x".
      if (requestUri.startsWith("/")) {
        b.append(requestUri.substring(1));
      }
      else {
        b.append(requestUri);
      }
    }
    return b.toString();
  }
}
