/*
 * Enforces authorization for HTTP requests. addConstraint stores per-request constraints as an
 * immutable list in a request attribute. authorize checks the injected global constraints and then
 * the per-request ones against the request's principal, and on success stores a flag attribute so
 * later calls skip the check. Both attributes live on rebuilt requests, so callers must keep the
 * returned request.
 */
package oracle.dbtools.http.auth;

import com.google.common.collect.Iterables;

import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.NotAuthorizedException;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

@SuppressWarnings("unchecked")
@Provides
public class RequestAuthorizationProvider
  implements RequestAuthorization
{
  @Inject
  RequestAuthorizationProvider(Log log,
                               HttpRequests requests,
                               Iterable<HasAuthorization> hasAuthorizations, 
                               Iterable<HasAuthorizationMappings> hasAuthorizationMappings,
                               Iterable<AuthorizationConstraint> constraints)
  {
    this.log = log;
    this.requests = requests;
    // Guava's concat gives a lazy, read-only view over both injected iterables rather than a copy.
    this.hasAuthorizations = Iterables.unmodifiableIterable(Iterables.concat(hasAuthorizationMappings,hasAuthorizations));
    this.constraints = constraints;
  }
  
  @Override
  public HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint)
  {
    // A null constraint or the USE_DEFAULT_CONSTRAINTS marker adds nothing, so the request is
    // returned as it is and any earlier authorization still stands.
    if (constraint == null || constraint == HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS)
      return request;
    
    HttpServletRequestBuilder modified = requests.modify(request);
    ImmutableList<AuthorizationConstraint> constraints = constraints(request);
    if (constraints == null)
      constraints = Immutables.lists().empty();
    // The attribute is replaced by a list built from the current one plus the new constraint.
    modified.addAttribute(AUTHORIZATION_CONSTRAINTS_ATTR,constraints.modify().add(constraint).build());
    // The constraints changed, so any earlier authorization no longer applies
    modified.removeAttribute(AUTHORIZED_FLAG_ATTR);
    return modified.build();
  }
  
  @Override
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request)
  {
    // Mappings are searched first, so they take precedence over other sources
    AuthorizationConstraint constraint = null;
    for (HasAuthorization hasAuthorization : hasAuthorizations) {
      constraint = hasAuthorization.authorizationConstraint(request);
      if (constraint != null)
        break;
    }
 
    // Null means no source supplied a constraint, including when there are no sources.
    return constraint;
  }
  
  @Override
  public HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response)
    throws UnauthorizedException, RemoteValidationException
  {
    // A request marked by an earlier successful call is passed through with no further checks.
    if (authorized(request))
      return request;

    AuthenticationChallenge[] challenges = null;
    
    Iterable<AuthorizationConstraint> constraints = constraints(request);

    // With no per-request constraints the request counts as public and is returned without
    // checking the injected global constraints either.
    if (isPublicResource(constraints))
      return unprotected(request, response);
    
    try {
      AuthorizationConstraint failedConstraint;
      if (null != (failedConstraint = authorized(constraints,request))) {
        Principal principal = request.getUserPrincipal();
        if (principal == null) {
          log.fine("No user authenticated, public access to: " + failedConstraint.name()
                    + " is not permitted");
        }
        else {
          log.fine(principal.getName() + " is not authorized to access: " + failedConstraint.name());
          log.fine(principal.getName() + " does not have any of the required roles: " + failedConstraint);
        }

        // This exception is not caught below, so it reaches the caller as a not-found error rather
        // than an UnauthorizedException.
        if (failedConstraint instanceof RemoteValidationAuthorizationConstraint)
          throw new RemoteValidationException();
        // Set before throwing so the catch block can attach the failed constraint's challenges to
        // the UnauthorizedException.
        challenges = failedConstraint.challenges();
        throw new NotAuthorizedException(failedConstraint.name());
      }

      Principal principal = request.getUserPrincipal();
      if (principal != null) {
        log.fine(request.getUserPrincipal().getName() + " is authorized to access: " + constraints);
      }
      else {
        log.fine("No user authenticated, public access to: " + constraints);
      }

      // Only the returned request carries the flag, so later authorize calls must be given it to
      // skip the check.
      return markAuthorized(request);
    }
    catch (NotAuthorizedException e) {
      throw new UnauthorizedException(e,challenges);
    }
  }
  
  @Override
  public boolean isPublicResource(HttpServletRequest request)
  {
    Iterable<AuthorizationConstraint> constraints = constraints(request);
    return isPublicResource(constraints);
  }
  
  /**
   * Compares by identity with Boolean.TRUE, so only that object, as stored by markAuthorized,
   * counts.
   */
  private boolean authorized(HttpServletRequest request)
  {
    Boolean authorized = (Boolean)request.getAttribute(AUTHORIZED_FLAG_ATTR);
    return Boolean.TRUE == authorized;
  }
  
  /**
   * Returns the first constraint the principal fails, checking global constraints before the
   * request's own, or null when all pass. The first loop reads the field, not the parameter, and
   * requestConstraints must be non-null, which authorize ensures through its public-resource
   * check.
   */
  private AuthorizationConstraint authorized(Iterable<AuthorizationConstraint> requestConstraints,
                                  HttpServletRequest request)
  {
    RoleBasedPrincipal principal = HttpServletRequestPrincipal.principal(request);
    for (AuthorizationConstraint constraint : constraints) {
      if ( ! constraint.authorized(principal))
        return constraint;
    }
    for (AuthorizationConstraint constraint : requestConstraints) {
      if ( ! constraint.authorized(principal))
        return constraint;
    }
    return null;
  }
  
  /**
   * Unchecked cast of the attribute; returns null when addConstraint has never run on this
   * request.
   */
  private ImmutableList<AuthorizationConstraint> constraints(HttpServletRequest request)
  {
    ImmutableList<AuthorizationConstraint> constraints = 
      (ImmutableList<AuthorizationConstraint>)request.getAttribute(AUTHORIZATION_CONSTRAINTS_ATTR);
    return constraints;
  }

  /**
   * Both a missing list and an empty one count as public.
   */
  private boolean isPublicResource(Iterable<AuthorizationConstraint> constraints)
  {
    // If we have no constraints then it must be a public resource!
    return NullOrEmpty.nullOrEmpty(constraints);
  }
  
  private HttpServletRequest markAuthorized(HttpServletRequest request)
  {
    return requests.modify(request).addAttribute(AUTHORIZED_FLAG_ATTR,Boolean.TRUE).build();
  }
  
  /**
   * Returns the request unchanged; the response is not used.
   */
  private HttpServletRequest unprotected(HttpServletRequest request, HttpServletResponse response)
  {
    // a place holder here
    return request;
  }

  private final Log log;
  private final HttpRequests requests;
  private final Iterable<HasAuthorization> hasAuthorizations;
  private final Iterable<AuthorizationConstraint> constraints;
  
  /**
   * Class names serve as attribute keys, keeping the two keys distinct from each other.
   */
  private static final String AUTHORIZATION_CONSTRAINTS_ATTR = AuthorizationConstraint.class.getName();
  private static final String AUTHORIZED_FLAG_ATTR = RequestAuthorizationProvider.class.getName();
}
