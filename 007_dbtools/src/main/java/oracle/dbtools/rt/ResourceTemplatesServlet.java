/*
 * Routes HTTP requests to resource templates through request dispatchers that are looked up at
 * call time. canDispatch builds a request entity that carries ECID, tenant and JDBC principals,
 * asks the dispatchers for a score and wraps any match. dispatch stores that score and an ECID
 * principal as request attributes, then calls init and service. service reads the stored score
 * back, may narrow it to an identity domain security realm, checks ETag preconditions and sends
 * the resource's response. Failures are turned into web exceptions along the way. The enabled flag
 * gates both the matching path and the servicing path.
 */
package oracle.dbtools.rt;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceLocatorException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.listener.icap.UnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rt.authentication.IdentityDomainSecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ETags;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.RequestDispatchers;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.ResourceDispatcher.Score;
import oracle.dbtools.rt.web.ResponseException;
import oracle.dbtools.rt.web.WebErrorResponse;
import oracle.dbtools.rt.web.WebErrorResponses;
import oracle.dbtools.rt.web.WebException;

@Provides({DispatchableServlet.class, ResourceTemplatesServlet.class})
@Priority(-2)
public class ResourceTemplatesServlet extends DispatchableServletBase implements DispatchableServlet {
  private final AuthorizationConstraint authConstraint;
  private final ECIDs ecids;
  private final boolean enabled;
  private final Log log;
  private final HttpRequests requests;
  private final SchemaIdentifier schemaId;
  private static final long serialVersionUID = 5420847081939300971L;

  // authConstraint is optional and may be null, in which case addAuthConstraint leaves scores
  // unchanged.
  @Inject
  ResourceTemplatesServlet(@Named(ResourceTemplatesSettings.RESOURCE_TEMPLATES_ENABLED) boolean enabled, DispatchableServletDependencies deps, ECIDs ecids, @Named("apex") SchemaIdentifier schemaId, HttpRequests requests,
                           @Optional AuthorizationConstraint authConstraint) {
    super(deps);
    this.log = deps.log();
    this.enabled = enabled;
    this.schemaId = schemaId;
    this.ecids = ecids;
    this.requests = requests;
    this.authConstraint = authConstraint;
  }

  // Unlike the private overload, this one ignores the request method and always wraps the score as
  // a ResourceTemplatesScore.
  public ResourceTemplatesScore asDispatchScore(ResourceDispatcher.Score score) {
    return new ResourceTemplatesScore(score);
  }

  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    // When disabled, nothing ever matches, so dispatch returns false and writes nothing.
    if (enabled) {
      HttpServletRequest httpRequest = (HttpServletRequest)request;
      try {
        // The entity is built with its principals before scoring, so the dispatchers see the ECID,
        // tenant and JDBC principals when they choose.
        RequestEntity req = request(httpRequest);
        ResourceDispatcher.Score score = choose(req);
        if (ResourceDispatcher.NO_MATCH.equals(score)) {
          return DispatchScore.CANNOT_DISPATCH;
        } else {
          return asDispatchScore(score, httpRequest);
        }
      } catch (WebException e) {
        URI contextPath = UriRequest.uriRequest(httpRequest).getContextPathURI();
        throw ServletResponseException.undeclared(adapt(contextPath, e));
      } catch (Throwable t) {
        throw ServletResponseException.undeclared(new InternalServerException(t));
      }
    } else {
      return DispatchScore.CANNOT_DISPATCH;
    }
  }

  @Override
  public boolean dispatch(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The score is computed again here rather than reused from an earlier canDispatch call, so the
    // dispatchers are asked again for this request.
    DispatchScore score = canDispatch(request);
    if (score.isMatch()) {
      // The ECID is read from a request attribute and may be null; an ECIDPrincipal is built from
      // it either way.
      ECID ecid = (ECID)request.getAttribute("oracle.dbtools.http.ecid");
      // score() reads the score back under this exact attribute name. Without it, service would
      // cast a null attribute and fail with a NullPointerException.
      HttpServletRequest withDispatchScoreAndECIDPrincipal = HttpRequests.getInstance().modify(request)
        .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score)
        .addAttribute("ECID-Principal", new ECIDPrincipal(ecid))
        .build();
      // init runs on every successful dispatch, just before service.
      init(servletConfig);
      service(withDispatchScoreAndECIDPrincipal, response);
      return true;
    }
    return false;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
    ServletResponses response = new ServletResponses(getServletContext(), resp);
    try {
      restfulServices(request, response);
    } catch (WebException e) {
      URI contextPath = UriRequest.uriRequest(request).getContextPathURI();
      // Only WebException is adapted here; any other exception from restfulServices propagates
      // unchanged.
      throw adapt(contextPath, e);
    }
  }

  /**
   * Adapt a {@link WebException} to be an unchecked {@link ServletResponseException}
   */
  private ServletResponseException adapt(URI contextPath, WebException e) {
    return new ResourceTemplatesException(contextPath, e);
  }

  // The score's handle must be a pair of the target score and its dispatcher. Both the outer score
  // and the target score are rebuilt with one shared IdentityDomainSecurityConfig, made from the
  // target's security realm. Type, score value, handle, origins, methods and CORS flag are all
  // kept.
  private Score addAuthConstraint(final Score requestScore) {
    if (null == authConstraint) {
      return requestScore;
    }
    /*
     * Constrain the request and its target to the identity domain security realm.
     */
    final Pair<Score, ResourceDispatcher> target =  (Pair<Score, ResourceDispatcher>) requestScore.handle();
    final Score targetScore = target.first();
    final SecurityConfig securityConfig =
      new IdentityDomainSecurityConfig(targetScore.securityRealm(), authConstraint);
    final Score modifiedTargetScore = new Score(targetScore.type(), targetScore.score(), securityConfig,
      targetScore.handle(), targetScore.originsAllowed(),
      targetScore.allowedMethods(), targetScore.isCorsEnabled());
    final ResourceDispatcher targetDispatcher = target.second();
    final Pair<Score, ResourceDispatcher> modifiedTarget = Pair.pair(modifiedTargetScore,
      targetDispatcher);
    // The outer score's handle is replaced by the rebuilt pair, so later dispatching reaches the
    // constrained target rather than the original one.
    final Score modifiedScore =
      new Score(requestScore.type(), requestScore.score(), securityConfig,
        modifiedTarget, requestScore.originsAllowed(),
        requestScore.allowedMethods(), requestScore.isCorsEnabled());

    return modifiedScore;
  }

  // With a null ECID the request is returned unchanged and no attribute is added.
  private HttpServletRequest addEcidPrincipal(HttpServletRequest request, ECID ecid) {
    if (null != ecid) {
      return requests.modify(request).addAttribute("ECID-Principal", new ECIDPrincipal(ecid)).build();
    }
    return request;
  }

  // A tenant principal for the injected schema is always added, under the "__tenant_principal"
  // attribute.
  private HttpServletRequest addTenantPrincipal(HttpServletRequest request, SchemaIdentifier schemaId) {
    final TenantPrincipal tenant = new ApexWorkspaceTenantPrincipal(schemaId);
    final HttpServletRequest withTenant = requests.modify(request).addAttribute("__tenant_principal",
      tenant).build();
    return withTenant;
  }

  // The method is upper-cased before lookup, so a request with "get" matches an allowed "GET". A
  // method that is not listed, such as DELETE against {GET, PUT}, still matches but as a
  // ResourceTemplatesAllowedMethodsScore.
  private DispatchScore asDispatchScore(Score score, HttpServletRequest request) {
    String method = request.getMethod().toUpperCase();
    if (score.allowedMethods().contains(method)) {
      return new ResourceTemplatesScore(score);
    } else {
      return new ResourceTemplatesAllowedMethodsScore(score);
    }
  }

  private ResourceDispatcher.Score choose(RequestEntity request) throws IOException {
    Score score = dispatchers().canDispatch(request);
    return score;
  }

  // The dispatchers are acquired from the ServiceLocator on every call, not cached.
  private final RequestDispatchers dispatchers() {
    return ServiceLocator.acquire(RequestDispatchers.class);
  }

  // When no JDBCCallProvider is available, the entity keeps whatever JDBC principal it already
  // had.
  private RequestEntity injectJDBCPrincipal(RequestEntity req) {
    JDBCCallProvider jdbc = jdbcProvider();
    if (null != jdbc) {
      JDBCPrincipal principal = jdbc.principal(schemaId.poolIdentifer());
      req = Requests.replacePrincipal(req, principal, JDBCPrincipal.class);
    }
    return req;
  }

  // A lookup failure is logged at finest level and turned into null, which injectJDBCPrincipal
  // treats as "skip".
  private JDBCCallProvider jdbcProvider() {
    try {
      return ServiceLocator.acquire(JDBCCallProvider.class);
    } catch (ServiceLocatorException e) {
      log.finest(e);
      return null;
    }
  }

  // Order matters. The ECID and tenant attributes go onto the servlet request before it becomes an
  // entity. The ECID principal is then replaced on the entity, even when the ECID is null, and the
  // JDBC principal is added last.
  private RequestEntity request(HttpServletRequest request) throws IOException {
    ECID ecid = ecids.ecid(request);
    request = addEcidPrincipal(request, ecid);
    request = addTenantPrincipal(request, schemaId);
    RequestEntity req = Requests.request(request);
    req = Requests.replacePrincipal(req, new ECIDPrincipal(ecid), ECIDPrincipal.class);
    req = injectJDBCPrincipal(req);
    return req;
  }

  // When disabled, this returns without writing any response.
  private void restfulServices(HttpServletRequest request, ServletResponses response) throws IOException, ServletException {
    if (enabled) {
      // The score comes from the attribute set in dispatch, so service must be reached through
      // dispatch.
      ResourceDispatcher.Score requestScore = score(request);
      Score score = addAuthConstraint(requestScore);
      ETags etags = new ETags();
      // res and req are declared outside the try so the finally block can close whichever of them
      // was created.
      Entity res = null;
      RequestEntity req = null;
      try {
        req = request(request);
        // The ETag check is given the (possibly constrained) score and the dispatchers. The
        // HttpResource it returns produces the entity that is sent.
        HttpResource httpResponse = etags.checkPrecondition(score, req, dispatchers());
        res = httpResponse.response(req);
        response.sendResponse(req.path(), res);
      } catch (URIs.IllegalURIException e) {
        throw WebException.badRequest(Reason.reason("uri", e.getTranslatableMessage())).cause(e);
      } catch (JDBCException e) {
        // JDBC failures go through checkForDbLimitExceeded, which decides between a
        // service-unavailable error and rethrowing the original exception.
        throw checkForDbLimitExceeded(e);
      } catch (ConnectionPoolException e) {
        // Pool and unavailable failures become service-unavailable errors; an infected upload
        // becomes a bad request against "request.body".
        throw WebException.serviceUnavailable().cause(e).reasons(Reason.reason("pool", e.getTranslatableMessage()));
      } catch (InfectedFileException e) {
        throw WebException.badRequest(
          Reason.reason("request.body",
            new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.0", "Content is infected"))).cause(e);
      } catch (UnavailableException e) {
        throw WebException.serviceUnavailable().cause(e).reasons(Reason.reason("cause", e.getTranslatableMessage()));
      } catch (WebException e) {
        // A WebException is rethrown as is, so that service can adapt it with the context path.
        throw e;
      } catch (ResponseException e) {
        // Any other error that renders itself (an OAuth error) answers as it renders.
        WebErrorResponse errors = ServiceLocator.acquire(WebErrorResponses.class).errorResponse();
        errors.error(e);
        response.sendResponse(req, errors);
      } finally {
        // Both the request entity and the response entity are closed on every path, including
        // after an error response has been rendered.
        Closeables.close(req, res);
      }
    }
  }

  // The cast assumes dispatch stored a ResourceTemplatesScore under this attribute.
  private ResourceDispatcher.Score score(HttpServletRequest request) {
    ResourceTemplatesScore score = (ResourceTemplatesScore)request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
    return score.score;
  }

  // Only the LIMIT_EXCEEDED kind becomes a service-unavailable error with the reason key
  // "db.limit". Any other kind is returned unchanged, and the caller throws it as is.
  private static RuntimeException checkForDbLimitExceeded(JDBCException e) {
    if (JDBCException.Kind.LIMIT_EXCEEDED == e.kind()) {
      Reason reason = Reason.reason("db.limit",
        new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.2", "This request exceeded a database limit"));
      return WebException.serviceUnavailable().cause(e).reasons(reason);
    }
    return e;
  }
}
