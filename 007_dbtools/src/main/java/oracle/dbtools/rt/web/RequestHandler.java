/*
 * Base for handlers bound to one URI template and method set, described by metadata given at
 * construction. A request matches when the metadata accepts its method and path, and it scores at
 * the template's priority. dispatch checks the security constraint and, for POST when enabled, the
 * CSRF token, then routes by method to get, post, put, delete, options, head or customMethod.
 * Subclasses override the verbs they support; the defaults answer 405. HTML responses gain a frame
 * options header, and the result's version comes from etag, asked for lazily.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.http.HttpHeader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.uri.URITemplate;

public abstract class RequestHandler implements ResourceDispatcher {

  protected RequestHandler(RequestHandlerMetaData metadata) {
    this.metadata = metadata;
  }

  @Override
  public Score canDispatch(final RequestEntity request) {
    return choose(request);
  }

  @Override
  public final HttpResource dispatch(Score score, RequestEntity request) throws IOException {
    // A null score means canDispatch was skipped; any negative score gives 404.
    if (score == null) {
      score = choose(request);
    }

    if (score.score() < 0) {
      throw WebException.notFound();
    }

    // Authorization runs before any verb method, so subclasses see only requests that passed the
    // security constraint and the CSRF check.
    authorize(request);
    return dispatch(request);
  }

  public boolean isHtml(final Entity response) {
    final EntityHeader header = response.headers().header(HttpHeader.CONTENT_TYPE);
    if (header != null) {
      final ContentType contentType = ContentType.contentType(header.value());
      return ContentType.matches(ContentTypes.HTML_TYPES, contentType);
    }

    return false;
  }

  public RequestHandlerMetaData metadata() {
    return metadata;
  }

  protected void activate() throws Exception {
  }

  protected static EntityHeaders headers(CharSequence... headerPairs) {
    return Entities.headers(headerPairs);
  }

  protected static Entity alsoClose(Entity entity, Object... dependents) {
    return Entities.alsoClose(entity, dependents);
  }

  protected static Entity entity(CharSequence... headerPairs) throws IOException {
    return entity(null, headers(headerPairs));
  }

  protected static Entity entity(InputStream body, EntityHeaders headers, Object... alsoClose) throws IOException {
    return alsoClose(Entities.entity(body, headers), alsoClose);
  }
	
  /**
   * Final so that subclasses hook in through the no-argument activate; the properties are not
   * passed on.
   */
  protected final void activate(ServiceProperties props) throws Exception {
    activate();
  }

  protected Entity customMethod(final RequestEntity request) throws IOException {
    throw methodNotAllowed(request);
  }

  protected void deactivate() throws Exception {
  }

  protected final void deactivate(ServiceProperties props) throws Exception {
    deactivate();
  }

  /**
   * Decodes the given path against this handler's URI template.
   * 
   * @param path the path
   * @return the parameters that match those encoded in the template or path
   */
	protected Map<String, String> decodeUriTemplate(CharSequence path) {
		return metadata.uriTemplate().decode(path.toString());
	}

	/**
	 * Decodes the request path against this handler's URI template.
	 * 
	 * @param request the request
	 * @return the parameters that match those encoded in the template or path
	 */
	protected Map<String, String> decodeUriTemplate(RequestEntity request) {
		return decodeUriTemplate(request.path());
	}
	
	protected static RequestHandlerMetaData.Builder metadata(String uriTemplate, CharSequence... methods) {
		return RequestHandlerMetaData.builder(uriTemplate, methods);
	}

  protected Entity delete(RequestEntity request) throws IOException {
    throw methodNotAllowed(request);
  }
  
  /**
   * Default version for this handler's responses is an empty string; override to supply an entity
   * tag.
   */
  protected String etag(RequestEntity request) throws IOException { 
  	return ""; 
  }

  protected Entity get(RequestEntity request) throws IOException {
    throw methodNotAllowed(request);
  }

  /**
   * Runs get on a request merged with an X-APEX-METHOD header set to GET, then returns GET's
   * headers with an empty body. GET's body is closed along with the returned entity.
   */
  protected Entity head(RequestEntity request) throws IOException {
	final RequestEntity getRequest = asGetRequest(request);
	
    final Entity getResponse = get(getRequest);
    
    return alsoClose(Entities.entity(StreamCopy.emptyStream(), getResponse.headers()), getResponse.body());
  }
  
  private RequestEntity asGetRequest(RequestEntity request) throws IOException {
    final EntityHeaders hdrs = headers("X-APEX-METHOD", HttpMethod.GET.method());
    final RequestEntity modifiedRequest = Requests.merge(request, Entities.entity(null, hdrs));
    return modifiedRequest;
  }

  /**
   * Builds the 405 with the declared methods listed as allowed. If the requested method is itself
   * declared (case-insensitive), it throws IllegalStateException naming it, because a declared
   * method reached its default implementation. Example: with GET and POST declared, a PUT gets a
   * 405 allowing GET and POST, while a GET reaching here throws.
   */
  protected WebException methodNotAllowed(CharSequence requestedMethod) {
    final List<String> allowableMethods = new ArrayList<String>();
    for (final CharSequence method : metadata.methods()) {
      final String m = method.toString();
      if (requestedMethod.toString().equalsIgnoreCase(m)) {
        throw new IllegalStateException(m);
      }

      allowableMethods.add(m);
    }

    return WebException.methodNotAllowed(allowableMethods);
  }

  protected Entity post(RequestEntity request) throws IOException {
    throw methodNotAllowed(request);
  }

  protected Entity put(RequestEntity request) throws IOException {
    throw methodNotAllowed(request);
  }

  /**
   * Routes by HttpMethod equality; any other method goes to customMethod. Frame options are
   * applied to every verb's result, including options and head.
   */
  protected Entity response(RequestEntity request) throws IOException {
    final String method = request.method();
    Entity response = null;

    if (HttpMethod.GET.equals(method)) {
      response = get(request);
    } else if (HttpMethod.POST.equals(method)) {
      response = post(request);
    } else if (HttpMethod.PUT.equals(method)) {
      response = put(request);
    } else if (HttpMethod.DELETE.equals(method)) {
      response = delete(request);
    } else if (HttpMethod.OPTIONS.equals(method)) {
      response = options(request);
    } else if (HttpMethod.HEAD.equals(method)) {
      response = head(request);
    } else {
      response = customMethod(request);
    }

    response = frameOptions(response, metadata().frameOptions());
    return response;
  }

  /**
   * With no session, throws not-authorized using the handler's logon realm, or the realm derived
   * from the request when that realm is NONE.
   */
  protected final SessionState session(RequestEntity request) {
    SessionState session = SessionState.session(request);
    if (session == null) {
      LogonRealm logonRealm = metadata.securityConfig().logonRealm();
      if (LogonRealm.NONE == logonRealm) {
        logonRealm = LogonRealm.realm(request);
      }

      throw logonRealm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
    }

    return session;
  }

  /**
   * Public handlers allow only GET and use the NONE security config.
   */
  protected static RequestHandlerMetaData publicResource(String uriTemplate) {
    return metadata(uriTemplate, HttpMethod.GET).securityConfig(SecurityConfigs.NONE).build();
  }

  protected static RequestHandlerMetaData secure(String uriTemplate, CharSequence... methods) {
    return metadata(uriTemplate, methods).securityConfig(SecurityConfigs.SECURE).build();
  }

  protected static RequestHandlerMetaData secureService(String uriTemplate, CharSequence... methods) {
    return metadata(uriTemplate, methods).securityConfig(SecurityConfigs.SECURE_REST_SERVICE).build();
  }

  protected static RequestHandlerMetaData secureSession(LogonRealm realm, String uriTemplate, CharSequence... methods) {
    return metadata(uriTemplate, methods).securityConfig(realm.securityConfig()).build();
  }

  private void authorize(final RequestEntity request) {
    request.verifySecurityConstraint(metadata.securityConfig());
    crossSiteRequestForgeryProtection(request);
  }

  /**
   * The handle is null here; RequestDispatchers wraps the score with the handler when it chooses
   * it.
   */
  private Score choose(final RequestEntity request) {
    if (metadata.matches(request.method(), request.path())) {
      final int score = score(metadata.uriTemplate(), request);
      if (score >= 0) {
        return new Score(metadata.type(), score, metadata.securityConfig(), null, metadata.originsAllowed(), metadata.methods(), metadata.corsEnabled());
      }
    }

    return NO_MATCH;
  }

  /**
   * Only POST is checked, and only when the metadata asks for it. The csrf_token form field must
   * equal the request's expected token; a missing field yields null, fails equals and is rejected
   * as not authorized.
   */
  private void crossSiteRequestForgeryProtection(final RequestEntity request) {
    if (metadata.validateCSRFToken()) {
      if (request.method().equalsIgnoreCase(HttpMethod.POST.method())) {
        final String expectedToken = Requests.csrfToken(request);
        final String actualToken = (String) Requests.formFields(request).get(CSRF_FIELD_NAME);
        if (!expectedToken.equals(actualToken)) {
          final LogonRealm realm = LogonRealm.realm(request);
          throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
        }
      }
    }
  }

  private final HttpResource dispatch(RequestEntity request) throws IOException {
    Entity response = null;

    response = response(request);
    return new Response(request, response);
  }

  private Entity frameOptions(final Entity response, final FrameOptions frameOptions) {
    // Only responses whose Content-Type is an HTML type get the header; a response without
    // Content-Type is returned unchanged.
    if (frameOptions != null && isHtml(response)) {
      final EntityHeaders headers = headers(CustomHttpHeader.FRAME_OPTIONS, frameOptions.name());
      return Entities.merge(response, headers);
    }

    return response;
  }

  private WebException methodNotAllowed(RequestEntity request) {
    final String requestedMethod = request.method();
    return methodNotAllowed(requestedMethod);
  }

  /**
   * Answers OPTIONS with an Allow header and no body; for example, declared GET and POST give
   * "GET, POST".
   */
  private Entity options(RequestEntity request) throws IOException {
    final String allowableMethods = Iterables.join(metadata.methods(), ", ");
    return Entities.entity(null, headers(HttpHeader.ALLOW, allowableMethods));
  }

  /**
   * The request is not used, so every match scores the template's priority.
   */
  private final int score(URITemplate uriTemplate, RequestPaths request) {
    return uriTemplate.priority();
  }

  private final RequestHandlerMetaData metadata;
  private static final String CSRF_FIELD_NAME = "csrf_token";

  /**
   * Wraps the verb method's response; version calls etag on the original request each time it is
   * asked and turns an IOException into an internal error.
   */
  private final class Response implements HttpResource {

    private Response(final RequestEntity request, final Entity response) {
      this.response = response;
      this.request = request;
    }

    @Override
    public Entity response(RequestEntity request) throws IOException {
      return response;
    }

    @Override
    public String version() {
      try {
        return etag(request);
      } catch (final IOException e) {
        throw WebException.internalError(e);
      }
    }

    private final RequestEntity request;
    private final Entity response;
  }
}
