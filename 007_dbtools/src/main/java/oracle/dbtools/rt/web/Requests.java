package oracle.dbtools.rt.web;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.HttpHeader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.servlet.HttpServletRequestBody;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.ecid.ECIDPrincipals;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaderBase;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.tenants.Tenants;

/**
 * Operations on {@link RequestEntity request entities}.
 */
@SuppressWarnings("breaks-rule:cycle")
public final class Requests {

  private Requests() { }

  /**
   * Throws exception if content type is not {@code contentType}
   * @param contentType the content type
   * @param acceptable null-or-empty to accept all content types, else match content type parameter
   * @throws WebException if content type does not match
   */
  public static void acceptable(final ContentType contentType, 
                                final ContentType ... acceptable) 
    throws WebException
  {
    // An empty or null list accepts everything, including a missing content type. A non-empty list
    // rejects a null content type.
    if (!NullOrEmpty.nullOrEmpty(acceptable) && (contentType == null || !contentType.matches(acceptable)))
      throw WebException.unsupportedMediaType();
  }
  
  /**
   * Throws exception if content type does not match types in {@code contentType}
   * @param request to verify
   * @param contentTypes to compare the content type to
   * @throws WebException if content type does not match
   */
  public static void acceptable(final RequestEntity request, 
                                final ContentType ... contentTypes)
  {
    final ContentType contentType = request.contentType();
    try {
      acceptable(contentType, contentTypes);
    } catch (final WebException e) {
      // Only the unsupported-media-type failure is logged; the exception is always rethrown
      // unchanged.
      if (HttpStatusCode.UNSUPPORTED_MEDIA_TYPE == e.statusCode()) {
        log(request, contentType + " is not an acceptable media type");
      }
      throw e;
    }
  }
  
  /**
   * Returns a CSRF token.
   * 
   * @param request
   *          to extract token from
   * @return a CSRF token
   */
  public static String csrfToken(final RequestEntity request) {
    return wrapper(request).csrfToken();
  }

  /**
   * Returns the document base URI if defined, else null
   * @param entity to extract base URI from
   * @return the base URI if present else null
   */
  public static String documentBase(final Entity entity) {
    final EntityHeader b = entity.headers().header("X-APEX-BASE");
    final String base = b == null ? null : b.value();
    final EntityHeader p = entity.headers().header("X-APEX-PATH");
    final String path = p == null ? null : p.value();
    if (base == null || path == null) {
      return null;
    }
    return BaseAndPath.documentBase(base, path);
  }
  
  /**
   * Returns the document base URI if defined, else null
   * @param request to extract base URI from
   * @return the base URI if present else null
   */
  public static String documentBase(final RequestEntity request) {
    return documentBase((RequestPaths)request);
  }
  
  /**
   * Returns the document base URI if defined, else null
   * @param requestPaths to extract base URI from
   * @return the base URI if present else null
   */  
  public static String documentBase(final RequestPaths requestPaths) {
    return BaseAndPath.documentBase(requestPaths.base(), requestPaths.path());
  }
  
  /**
   * Form fields.
   * @param request to extract form fields from
   * @return the form fields
   */
  public static FormFields formFields(final RequestEntity request) {
    return wrapper(request).formFields;
  }

  /**
   * Returns an HTTP request mutated by the forward request. Optional additional request headers
   * may be provided in {@code additionalHeaders}, for example Accept: text/csv. If {@code forceGet}
   * is true, modifies any X-APEX-METHOD to be GET
   * 
   * @param request to forward {@code path} to
   * @param path to forward {@code request} to
   * @param forceGet to set X-APEX-METHOD to GET
   * @param additionalHeaders to add or replace existing headers in {@code request} 
   * @return a mutated forward request
   */
  public static RequestEntity forward(final RequestEntity request,
                                      final CharSequence path,
                                      final boolean forceGet,
                                      final EntityHeaders additionalHeaders) {
    EntityHeaders headers = request.headers();
    if (additionalHeaders != null) {
      headers = Entities.merge(request.headers(), additionalHeaders);
    }
    // The forwarded path (and GET, when forced) is merged last, so it wins over any X-APEX-PATH or
    // X-APEX-METHOD supplied in additionalHeaders.
    headers = Entities.merge(headers, forwardedPath(request, path, forceGet));
    // The forwarded entity gets an empty body; the original request body is not carried into the
    // forward.
    final Entity forwardedEntity = Entities.entity(StreamCopy.emptyStream(), headers);
    final RequestEntityWrapper existingRequest = wrapper(request);
    // existingRequest.req is not modified by the mutations
    return new RequestEntityWrapper(forwardedEntity, existingRequest.req, request.principal());
  }

  /**
   * Returns true if the request has content (an entity body)
   * @param request the requests
   * @return true if the request has content (an entity body)
   */
  public static boolean hasContent(final RequestEntity request) {
    final String method = request.method();
    // A body is assumed only for methods other than GET, HEAD and DELETE, and only when a content
    // type is present. A POST without Content-Type reports no content.
    return !(HttpMethod.GET.equals(method) || HttpMethod.HEAD.equals(method) || HttpMethod.DELETE.equals(method)) && request.contentType() != null;
  }

  /**
   * Invalidate underlying session if any. 
   * @param request to invalidate session for
   */
  public static void invalidateSession(final RequestEntity request) {
    wrapper(request).invalidateSession();
  }
  
  /**
   * Returns true if the request's content-type is an HTML form, else false
   * @param request to check
   * @return true if the request's content-type is an HTML form, else
   *         false
   */
  public static boolean isHtmlForm(final RequestEntity request) {
    return FORM_DATA.matches(request.contentType());
  }
  
  /**
   * Returns true if the request is a an HTTP-read method {@link HttpMethod#GET GET}
   * or {@link HttpMethod#HEAD HEAD}.
   * @param request request to check
   * @return true if the request is a GET or HEAD, else false
   */
  public static boolean isRead(final RequestEntity request) {
    return HttpMethod.GET.equals(request.method()) || HttpMethod.HEAD.equals(request.method());
  }
  
  /**
   * A request is for the standard port if it is for port 80 or 443 for the HTTP and HTTPS protocols, respectively, 
   * otherwise it is not for a standard port. 
   * Standard ports shall not have their port number included in the {@code HOST:port} string.
   * @param request the request
   * @return true if this request is for a standard port
   */
  public static boolean isStandardPort(final RequestPaths request) {
    if (request instanceof HttpTransport) {
      return ((HttpTransport)request).standardPort();
    }
    else {
      return false;
    }
  }

  /**
   * Log {@code text}.
   * 
   * @param request to log under
   * @param text to log
   */
  public static void log(final RequestEntity request, final CharSequence text) {
    wrapper(request).log(text);
  }
  
  /**
   * Log {@code t}.
   * 
   * @param request to log under
   * @param t to log
   */
  public static void log(final RequestEntity request, final Throwable t) {
    wrapper(request).log(t);
  }
  
  /**
   * Returns a mutated {@code existing} request that includes headers of {@code updated}.
   * @param existing request 
   * @param updated updated request
   * @return a mutated {@code existing} request that includes headers of {@code updated}
   * @throws IOException on I/O error
   */
  public static RequestEntity merge(final RequestEntity existing, final Entity updated)
        throws IOException {
    final Entity mergedEntity = Entities.entity(updated.body(), Entities.merge(existing.headers(), updated.headers()));
    // The merged request takes both body and headers from updated. Headers of updated are layered
    // on top of those of existing, and the principal of existing is kept.
    return new RequestEntityWrapper(mergedEntity, wrapper(existing).req, existing.principal());  // existing.req is not modified by the mutations
  }
  
  /**
   * Returns the path and the ?xxx query in the request. A null query is returned if 
   * there is no query
   * @param request to extract query parameters from
   * @return the path and the ?xxx query in the request
   */
  public static Pair<String, String> pathAndQuery(final RequestPaths request) {
    final String path = request.path();
    // "/a/b?x=1" yields ("/a/b", "x=1"). "/a/b" and "/a/b?" both yield a null query, because split
    // drops trailing empty strings. Only the text between the first and second '?' is returned as
    // the query.
    final String [] parameters = path.split("\\?");
    if (parameters.length == 1) {
      return Pair.pair(path, null);
    }
    else {
      return Pair.pair(parameters[0], parameters[1]);
    }
  }
  
  /**
   * Returns a new request that is mutated for {@code authenticatedUser}.
   * @param request to mutate
   * @param authenticatedUser to identify request as 
   * @return a new request that is mutated for {@code authenticatedUser}
   */
  public static RequestEntity principal(final RequestEntity request, final CompoundPrincipal authenticatedUser) {
    return new MutatedPrincipal(request, request.principal().identifiedAs(authenticatedUser));
  }
  
  /**
   * Returns the name of the user making the request
   * @param request to extract name from
   * @return the name of the user making the request
   */
  public static String remoteUser(final RequestEntity request) {
    return request.principal().getName();
  }
  
  /**
   * Returns a request whose {@link CompoundPrincipal compound principal} has the principals of type
   * {@code in} replaced by {@code principal}, or the {@code request} unchanged if {@code principal}
   * is null. If {@code in} is {@link CompoundPrincipal} and {@code principal} is a compound principal,
   * it replaces the whole compound principal.
   * 
   * @param request request
   * @param principal to replace
   * @param in type of principal to replace in compound
   * @return a request with principals replaced
   */
  public static RequestEntity replacePrincipal(final RequestEntity request, final Principal principal, final Class<? extends Principal> in) {
    if (principal == null)
      return request;
    
    CompoundPrincipal mutated = null;
    // A compound principal passed with CompoundPrincipal.class replaces the whole identity. Any
    // other combination replaces only principals of type in within the existing compound.
    if (in == CompoundPrincipal.class && principal instanceof CompoundPrincipal) {
      mutated = (CompoundPrincipal)principal;
    } else {
      final CompoundPrincipal existing = request.principal();
      mutated = existing.replace(in, principal);
    }
    return new MutatedPrincipal(request, mutated);
  }
  
  /**
   * Returns an HTTP request for the servlet {@code request}. 
   * @param request the request
   * @return an HTTP request for the servlet {@code request}
   * @throws IOException on I/O error
   */
  public static RequestEntity request(final HttpServletRequest request) throws IOException {
    final Entity entity = Entities.entity(StreamCopy.uncloseable(new HttpServletRequestBody(request)), headers(request));
    final RequestEntityWrapper req = new RequestEntityWrapper(entity, request, null);
    return tenant(request, req);
  }
  
  /**
   * Returns the servlet request
   * @param request to extract servlet request from
   * @return the servlet request backing {@code request} 
   */
  public static HttpServletRequest servletRequest(final RequestEntity request) {
    return wrapper(request).servletRequest();    
  }
  
  /**
   * Session attribute value.
   * @param request wrapping servlet request
   * @param attributeName attribute name
   * @return session attribute value, or null if there is no session
   */
  public static Object sessionAttribute(final RequestEntity request, final String attributeName) {
    return wrapper(request).sessionAttribute(attributeName);
  }

  /**
   * Add or replace session attribute, creating the session if needed.
   * @param request wrapping servlet request
   * @param attributeName attribute name
   * @param value of attribute
   */
  public static void sessionAttribute(final RequestEntity request, final String attributeName, final Object value) {
    wrapper(request).sessionAttribute(attributeName, value);    
  }

  /**
   * Removes headers from the request. 
   * @param request to suppress the request
   * @param suppressedHeaders to suppress
   * @return a request without the {@code suppressedHeaders}
   * @throws IOException on I/O error
   */
  public static RequestEntity suppressHeaders(final RequestEntity request,
                                              final CharSequence ... suppressedHeaders)
                                              throws IOException {
    final EntityHeaders headers = request.headers();
    // The body stream is shared with the original request, not copied.
    final EntityHeaders modifiedHeaders = Entities.suppress(headers, suppressedHeaders);
    final Entity modifiedEntity = Entities.entity(request.body(), modifiedHeaders);
    final RequestEntityWrapper existingRequest = wrapper(request);
    // existingRequest.req is not modified by the mutations
    return new RequestEntityWrapper(modifiedEntity, existingRequest.req, request.principal());
  }
  
  /**
   * A tenant, or {@link TenantPrincipal#noTenant()} if no tenant is defined.
   * @param request to extract tenant from
   * @return a tenant, or {@link TenantPrincipal#noTenant()} if no tenant is defined
   */
  public static TenantPrincipal tenant(final RequestEntity request) {
    // Never returns null; the noTenant principal stands in when none is found.
    TenantPrincipal tenant = principal(request, TenantPrincipal.class);
    if (tenant == null) {
      tenant = TenantPrincipal.noTenant();
    }
    return tenant;
  }
  
  /**
   * Set verification transport policy. By default, SSL is verified, when unset to
   * false to disable SSL verification.
   * @param verifyTransport true to verify transport, else false
   */
  public static void verifyTransport(final boolean verifyTransport) {
    Requests.verifyTransport = verifyTransport;
  }
  
  /**
   * Exposes the name of the principal as the {@code X-APEX-USER} header, in addition
   * to the headers of the target.
   */
  @SuppressWarnings("serial")
  private static final class ApexUserHeader implements EntityHeaders {
    private final Iterable<String> names;
    private final EntityHeaders target;
    private final String user;
    
    ApexUserHeader(final EntityHeaders target, final CompoundPrincipal principal) {
      this.target = target;
      if (principal == null) {
        this.user = null;
      }
      else {
        this.user = principal.getName();
      }

      // Without a user name the target headers are exposed as they are. Otherwise X-APEX-USER is
      // appended once, after the target names in their original order; the set prevents a
      // duplicate name if the target already has it.
      if (this.user == null) {
        this.names = target;  
      }
      else {
        final Set<String> headers = new LinkedHashSet<String>();
        Iterators.add(headers, target.iterator());
        headers.add("X-APEX-USER");
        this.names = headers;
      }
    }
    
    @Override
    public int compareTo(final EntityHeaders o) {
      return target.compareTo(o);
    }

    @Override
    public EntityHeader header(final CharSequence name) {
      // The name match ignores case. The synthetic value shadows any X-APEX-USER the target
      // headers may carry.
      if (user != null && "X-APEX-USER".equalsIgnoreCase(name.toString())) 
        return new EntityHeaderBase("X-APEX-USER") {

          @Override
          public String toString() {
            return Entities.string(this);
          }

          @Override
          public Iterable<String> values() {
            return Iterables.iterable(ApexUserHeader.this.user);
          }
          
        };
      return target.header(name);
    }

    @Override
    public Iterator<String> iterator() {
      return names.iterator();
    }

    @Override
    public String toString() {
      return Entities.toString(this);  
    }
  }
  
  /**
   * Request view that differs from the wrapped request only in its principal. It exposes that
   * principal's name as X-APEX-USER and delegates everything else.
   */
  @SuppressWarnings("serial")
  private static final class MutatedPrincipal implements RequestEntity, HttpTransport {
    private final EntityHeaders headers;
    private final CompoundPrincipal mutated;
    private final RequestEntity request;
    
    private MutatedPrincipal(final RequestEntity request, final CompoundPrincipal mutated) {
      this.request = request;
      this.mutated = mutated;
      // Headers are built once here, so X-APEX-USER reflects the mutated principal, not the
      // wrapped request's.
      this.headers = new ApexUserHeader(request.headers(), this.mutated);
    }
    
    @Override
    public String base() {
      return request.base();
    }

    @Override
    public InputStream body() throws IOException {
      return request.body();
    }

    @Override
    public void close() throws IOException {
      request.close();
    }

    @Override
    public ContentType contentType() {
      return request.contentType();
    }

    @Override
    public EntityHeaders headers() {
      return headers;
    }

    @Override
    public boolean isUserInRole(final String name) {
      // Roles are checked against the mutated principal, not the wrapped one.
      return Requests.isUserInRole(principal(), name);
    }

    @Override
    public String method() {
      return request.method();
    }

    @Override
    public String path() {
      return request.path();
    }

    @Override
    public CompoundPrincipal principal() {
      return mutated;
    }
    
    @Override
    public boolean secure() {
      // Both RequestEntity implementations in this class are HttpTransport, so the cast holds for
      // any request built here.
      return ((HttpTransport)request).secure();
    }
    
    @Override
    public boolean standardPort() {
      return ((HttpTransport)request).standardPort();
    }
    
    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder();
      b.append("Compound-Principal: ");
      b.append(mutated.toString());
      b.append("\n");
      b.append(headers().toString());
      return b.toString();
    }
    
    @Override
    public void verifySecurityConstraint(final SecurityConfig securityConfig) {
      Requests.verifySecurityConstraint(this, principal(), securityConfig);
    }
    
  }
  
  /**
   * Base request implementation. Method, path and base are read from the internal X-APEX headers,
   * while session, parameters and transport details come from the servlet request.
   */
  @SuppressWarnings("serial")
  private static final class RequestEntityWrapper implements RequestEntity, HttpTransport {
    private final Entity entity;
    private final FormFields formFields;
    private final CompoundPrincipal principal;
    private final HttpServletRequest req;
    
    private RequestEntityWrapper(final Entity entity, final HttpServletRequest req, final CompoundPrincipal existingPrincipal) {
      this.req = req;
      // A principal is derived from the servlet request only when none is passed in. forward,
      // merge and suppressHeaders pass the existing one, so identity carries over to the derived
      // request.
      this.principal = existingPrincipal == null ? principal(req) : existingPrincipal;
      // The X-APEX-USER view is layered over the entity headers here, so every wrapper exposes the
      // user name of its own principal.
      this.entity = Entities.merge(entity, new ApexUserHeader(entity.headers(), principal));
      // Form fields are rebuilt from the servlet parameters on every construction. A forwarded
      // request keeps the original form fields even though its body is empty.
      this.formFields = Requests.formFields(req);
    }

    @Override
    public String base() {
      final EntityHeader h = entity.headers().header("X-APEX-BASE");
      if (h == null) {
        return null;
      }
      else {
        return h.value();
      }
    }

    @Override
    public InputStream body() throws IOException {
      return entity.body();
    }

    @Override
    public void close() throws IOException {
      entity.close();
    }

    @Override
    public ContentType contentType() {
      final EntityHeader h = entity.headers().header(HttpHeader.CONTENT_TYPE);
      if (h == null) {
        return null;
      }
      else {
        return ContentType.contentType(h.value());
      }
    }

    public String csrfToken() {
      final String csrfToken = CrossSiteRequestForgery.sessionCSRFToken(req);
      return csrfToken;
    }

    @Override
    public EntityHeaders headers() {
      return entity.headers();
    }

    public void invalidateSession() {
      // getSession(false) avoids creating a session just to invalidate it.
      final HttpSession session = req.getSession(false);
      if (session != null) {
        session.invalidate();
      }
    }
    
    @Override
    public boolean isUserInRole(final String name) {
      return Requests.isUserInRole(principal, name);
    }
    
    @Override
    public String method() {
      final EntityHeader h = entity.headers().header("X-APEX-METHOD");
      if (h == null) {
        return null;
      }
      else {
        return h.value();
      }
    }

    @Override
    public String path() {
      final EntityHeader h = entity.headers().header("X-APEX-PATH");
      if (h == null) {
        return null;
      }
      else {
        return h.value();
      }
    }

    @Override
    public CompoundPrincipal principal() {
      return principal;
    }
    
    @Override
    public boolean secure() {
      // The request counts as secure if either the scheme reads "https" or the container reports a
      // secure channel.
      return "https".equals(req.getScheme()) || req.isSecure();
    }
    
    public Object sessionAttribute(final String attributeName) {
      // No session is created for a read; a missing session yields null.
      final HttpSession session = req.getSession(false);
      if (session != null) {
        return session.getAttribute(attributeName);
      }
      return null;
    }

    @Override
    public boolean standardPort() {
      final int serverPort = req.getServerPort();
      // Returns true for port -1, for 443 when the request is secure, and for 80 whatever the
      // scheme; any other port is non-standard.
      return (-1 == serverPort   || 
                   (secure() && serverPort == 443)   ||
                   (          serverPort ==  80));     
    }
    
    @Override
    public String toString() {
      return entity.toString();
    }
    
    @Override
    public void verifySecurityConstraint(final SecurityConfig securityConfig) {
      final HttpTransport transport = this;
      final CompoundPrincipal principal = this.principal();
      Requests.verifySecurityConstraint(transport, principal, securityConfig);
    }
    
    void log(@SuppressWarnings("unused") final Throwable t) { }
    
    void log(@SuppressWarnings("unused") final CharSequence text) { }
    
    private HttpServletRequest servletRequest() {
      return req;
    }
    
    private void sessionAttribute(final String attributeName, final Object value) {
      // Writing creates the session if the request has none yet.
      final HttpSession session = req.getSession(true);
      session.setAttribute(attributeName, value);
    }

    private static CompoundPrincipal principal(final HttpServletRequest request) {
      // The order of principals is the servlet user or anonymous first, then the JDBC principal
      // when present, then the ECID principal.
      final List<Principal> principals = new ArrayList<Principal>(2);
      final Principal principal = request.getUserPrincipal();
      if (principal == null) {
        principals.add(AnonymousPrincipal.ANONYMOUS);
      }
      else {
        principals.add(new ServletRequestPrincipal(request));
      }
      final JDBCPrincipal jdbcPrincipal = (JDBCPrincipal)request.getAttribute("jdbcPrincipal");
      if (jdbcPrincipal != null) {
          principals.add(jdbcPrincipal);
      }
      
      final ECIDPrincipal ecid = ECIDPrincipals.ecidPrincipal(request, false);
      principals.add(ecid);
      
      return CompoundPrincipal.compound(principals);
    }
    

    private final static String SECURE_PROTOCOL = "https";
    
  }

  /**
   * Principal holding the servlet remote user name. Equality and hash depend only on that name,
   * which may be null.
   */
  @SuppressWarnings("serial")
  private static class ServletRequestPrincipal implements Principal, Serializable {

    ServletRequestPrincipal(HttpServletRequest request) {
      super();
      this.remoteUser = request.getRemoteUser();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ServletRequestPrincipal other = (ServletRequestPrincipal)obj;
      if (remoteUser == null) {
        if (other.remoteUser != null) {
          return false;
        }
      } else if (!remoteUser.equals(other.remoteUser)) {
        return false;
      }
      return true;
    }

    /**
     * Return the remote user.
     */
    public String getName() {
      return remoteUser;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((remoteUser == null) ? 0 : remoteUser.hashCode());
      return result;
    }

    @Override
    public String toString() {
      return getName();
    }

    private final String remoteUser;
    
    private static final long serialVersionUID = -856517306468537997L;

  }
  
  /**
   * Transport facts needed by the security checks and by isStandardPort.
   */
  private interface HttpTransport {
    boolean secure();
    boolean standardPort();
  }

  
  /**
   * form content type
   */
  public final static ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");
  public final static String SECURE_COOKIE_NAME       = "_com_ora_al_";
  public final static String TENANT_PRINCIPAL = "__tenant_principal";
  
  private static final String REASON_REQUIRES_SECURE_ACCESS =  "uri.scheme";
  
  private static boolean checkConfig() {
    try {
      // "security.verifySSL" defaults to true when absent. If the configuration cannot be read
      // (IllegalStateException), the HTTPS check is turned off instead of failing the request.
      return PrimitiveTypes.valueOf(ConfigurationMap.empty().get("security.verifySSL",String.valueOf("true")),Boolean.class);
    } catch (final IllegalStateException e) {
      return false;
    }
  }

  private static FormFields formFields(final HttpServletRequest req) {
    final MultiAssociativeArrays.Builder<String, String> fields = MultiAssociativeArrays.builder();
    final Map<String, String[]> parameters = req.getParameterMap();
    if (parameters != null) {
      for (final String name : parameters.keySet()) {
        // Each value is added separately, so a repeated parameter keeps all its values in their
        // servlet order.
        final String [] values = parameters.get(name);
        for (final String value : values) {
          fields.add(name, value);
        }
      }
    }
    return new FormFields(fields.build());
  }
  
  private static EntityHeaders forwardedPath(final RequestPaths request, 
                                             final CharSequence path,
                                             final boolean forceGet) {
     CharSequence [] values = null;
     if (forceGet) {
       // forceGet overrides the method as well as the path.
       values = new CharSequence [] { "X-APEX-METHOD", HttpMethod.GET,
                                      "X-APEX-PATH",   path };
     }
     else {
       values = new CharSequence [] { "X-APEX-PATH",   path };
       
     }
     return Entities.headers(values);
   }
  
  private static EntityHeaders headers(final HttpServletRequest request) {
    final String [] baseAndPath = BaseAndPath.baseAndPath(request);
    final String base = baseAndPath[0];
    final String path = baseAndPath[1];
    final String mediaType = request.getHeader(HttpHeader.CONTENT_TYPE.toString());
    final String method = request.getMethod();
    final String remoteAddress = request.getRemoteAddr();

    //the charset parameter is moved to its own header and removed from the content type
    ContentType contentType = null;
    // The default encoding is used when there is no Content-Type header or it carries no charset
    // parameter.
    String charset = Text.defaultEncoding();
    if (mediaType!=null) {
       contentType = ContentType.contentType(mediaType);
       final String charsetParameter =  contentType.parameter("charset");
       // A charset parameter is moved out of Content-Type into X-APEX-CHARSET. For example,
       // "text/plain; charset=UTF-8" becomes Content-Type "text/plain" with X-APEX-CHARSET
       // "UTF-8".
       if (charsetParameter!=null) {
           //if it exists remove
           contentType = contentType.removeParameter("charset");
           //replace the default charset
           charset = charsetParameter;
       }
    }
    
    //suppress the internal headers in the servlet headers and merge the internal headers on to that
    final HTTPRequestEntityHeaders requestHeaders = new HTTPRequestEntityHeaders(request);
    final EntityHeaders internalHeaders = internalHeaders(method, remoteAddress, base, path, contentType, charset);
    // Client-sent headers that use the internal X-APEX names are stripped before the
    // server-derived values are merged in. Callers reading X-APEX-METHOD, X-APEX-PATH and the
    // others therefore only ever see values computed here from the servlet request.
    return Entities.merge(suppressInternalHeaders(requestHeaders), internalHeaders);
  }
  
  private static EntityHeaders internalHeaders(final String methodIn, 
                                               final String remoteAddressIn, 
                                               final String baseIn, 
                                               final String pathIn,
                                               final ContentType contentTypeIn, 
                                               final String charsetIn){
    final EntityHeaders internalHeaders = Entities.headers("X-APEX-METHOD", methodIn,
                                                   "X-APEX-BASE",   baseIn,
                                                   "X-APEX-PATH",   pathIn,
                                                   "X-APEX-CHARSET", charsetIn,
                                                  HttpHeader.CONTENT_TYPE, contentTypeIn,
                                                  "X-APEX-REMOTE-ADDRESS", remoteAddressIn);
    return internalHeaders;
  }
  
  private static boolean isUserInRole(final CompoundPrincipal compoundPrincipal, final String name) {
    // A role matches when any principal in the compound carries exactly that name; a null role
    // never matches.
    if (name == null)
      return false;
    
    for (final Principal principal : compoundPrincipal) {
      if (name.equals(principal.getName())) 
        return true;
    }
    return false;
  }
  
  private static <T extends Principal> T principal(final RequestEntity request, final Class<T> type) {
    final Principal root = request.principal();
    T principal = null;
    // Returns null when the request has no principal or none of the requested type.
    if (root != null && root instanceof CompoundPrincipal) {
      final CompoundPrincipal compound = (CompoundPrincipal)root;
      principal = compound.principal(type);
    }
    return principal;
  }
  
  private static EntityHeaders suppressInternalHeaders(final HTTPRequestEntityHeaders requestHeaders) {
    return Entities.suppress(requestHeaders, ApexHeaders.ALL);
  }
  
  private static RequestEntity tenant(final HttpServletRequest request, final RequestEntityWrapper req) {
    // The tenant is cached as a servlet request attribute. Wrapping the same servlet request again
    // reuses it instead of resolving the tenant identifier a second time.
    TenantPrincipal tenant = (TenantPrincipal) request.getAttribute(TENANT_PRINCIPAL);
    if (tenant == null) {
      final String tenantIdentifier = (String) request.getAttribute("tenantIdentifier");
      RequestEntity tenantedRequest = Tenants.tenant(req, tenantIdentifier);
      tenant = tenantedRequest.principal().principal(TenantPrincipal.class);
      // Only a resolved tenant is cached. A request with no tenant is resolved again on each call.
      if (tenant != null)
        request.setAttribute(TENANT_PRINCIPAL, tenant);
      return tenantedRequest;
    } 
    else 
      return replacePrincipal(req, tenant, TenantPrincipal.class);   
  }
  
  private static void verifySecurityConstraint(final HttpTransport transport, final CompoundPrincipal principal, final SecurityConfig securityConfig) {
    final SecurityConstraint constraint = securityConfig.constraint();
    // Order matters: the HTTPS check runs before the authentication check. An insecure anonymous
    // request on a SECURE_AND_AUTHENTICATED resource therefore gets a forbidden response, not the
    // not-authorized one.
    if (constraint != SecurityConstraint.NONE) {
      
      // Need to go over HTTPS
      if (      (constraint == SecurityConstraint.SECURE || constraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) && 
            verifyTransportRequired() && 
                 !transport.secure()) {
        // The cast holds for both HttpTransport implementations in this class, since each is also
        // a RequestEntity.
        log((RequestEntity)transport, "must be accessed over https only");
        throw WebException.forbidden().reasons(Reason.reason(REASON_REQUIRES_SECURE_ACCESS,
                                         new TranslatableMessage(ResourceTemplateMessages.class, "ResourceTemplate.0", "This resource must be accessed over HTTPS only")));
      }
      
      // Need to be logged in but it is not anonymous
      if ((constraint == SecurityConstraint.AUTHENTICATED || constraint == SecurityConstraint.SECURE_AND_AUTHENTICATED)  && 
          principal.primary().equals(AnonymousPrincipal.ANONYMOUS)) {
        log((RequestEntity)transport, "not a public resource, no user authenticated, not authorized");
        throw securityConfig.notAuthorized((RequestEntity)transport, AuthenticationStatus.INVALID);  
      }
    }
  }
  
  /**
   * Transport is verified only when the static switch is on and the configuration also asks for
   * it.
   */
  private static boolean verifyTransportRequired() {
    return verifyTransport && checkConfig();
  }
  
  /**
   * MutatedPrincipal chains are unwrapped recursively down to the RequestEntityWrapper. Any other
   * RequestEntity implementation leads to an IllegalStateException.
   */
  private static RequestEntityWrapper wrapper(final RequestEntity request) {
    if (request instanceof RequestEntityWrapper) {
      final RequestEntityWrapper wrapper = (RequestEntityWrapper)request;
      return wrapper;
    }
    if (request instanceof MutatedPrincipal) {
      return wrapper(((MutatedPrincipal)request).request);
    }
    
    throw new IllegalStateException("No RequestEntityWrapper found in this request");
  }

  /**
   * Volatile so that a change made through verifyTransport(boolean) is seen by request threads
   * without further locking.
   */
  private static volatile boolean verifyTransport = true;
}
