/*
 * Reads the identity domain from a request's internal headers and, when a domain is present,
 * builds a request whose principal is checked against that domain and which carries the domain and
 * service headers. Both methods cast to HttpServletRequest, so they accept only HTTP requests.
 */
package oracle.dbtools.http.auth;

import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class IdentityDomains
{
  @Inject
  public IdentityDomains()
  {
  }
  
  public IdentityDomain identityDomain(ServletRequest request)
  {
    HttpServletRequest req = (HttpServletRequest)request;
    IdentityDomain identityDomain = IdentityDomain.identityDomain(InternalHeaders.IDENTITY_DOMAIN.get(req),InternalHeaders.IDENTITY_SERVICE.get(req));
    return identityDomain;
  }
  
  public HttpServletRequest validateAndAddIdentityDomain(ServletRequest request, IdentityDomain identityDomain)
  {
    if (identityDomain != null && identityDomain.hasIdentityDomain()) {
      HttpServletRequestBuilder modified = HttpRequests.getInstance().modify(request);
      Principal principal = ((HttpServletRequest)request).getUserPrincipal();
      // this should always be a role based principal, but just to be careful!
      if (principal instanceof RoleBasedPrincipal) {
        RoleBasedPrincipal roleBasedPrincipal = (RoleBasedPrincipal) principal;
        // verify produces the principal that replaces the original; a principal of any other type
        // is kept as it is.
        RoleBasedPrincipal filteredPrincipal = identityDomain.verify(roleBasedPrincipal);
        // The request is not rejected, the principal is only limited in scope
        modified.principal(filteredPrincipal);
      }
      // The headers are set from the given domain, so the returned request reflects it even when
      // it differs from what the incoming headers held.
      modified.addHeaders(InternalHeaders.IDENTITY_DOMAIN.toString(),identityDomain.domain(),InternalHeaders.IDENTITY_SERVICE.toString(),identityDomain.service());
      return modified.build();
    }
    // With a null domain, or one without a domain value, the original request is returned
    // unchanged.
    return (HttpServletRequest)request;
  }
  
  public static IdentityDomains instance()
  {
    return INSTANCE;
  }
  
  private static final IdentityDomains INSTANCE = new IdentityDomains();
}
