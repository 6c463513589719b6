package oracle.dbtools.http.auth;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Request filter that performs authentication, should always perform
 * authentication, even if there is subsequently no authorization.
 */
@Provides
@Priority(ring=2, value=Integer.MAX_VALUE)
public class AuthenticationFilter extends HttpFilter implements Filter {
	
	@Inject
	public AuthenticationFilter(Log log, RoleBasedPrincipals principals, HttpRequests requests) {
		this.log = log;
		this.principals = principals;
		this.requests = requests;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// The request scope is resolved per request, so the authenticators can differ between
		// requests.
		Services requestScope = requestScope(request);
		
		Authenticators authenticators = authenticators(requestScope);
		authenticate(authenticators, request, response, chain);
	}
	
	private void authenticate(Authenticators authenticators, HttpServletRequest request, HttpServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		
		// An existing principal means the request is already authenticated
		Principal existingPrincipal = request.getUserPrincipal();
		
		// Only unauthenticated requests are run through the authenticators; an already set
		// principal is never replaced.
		if(existingPrincipal == null) {
			// Create the handler for basic authentication
			CallbackHandler handler = new HttpBasicAuthentication(request);
			// Authenticate
			AuthenticationResult result = authenticators.authenticate(handler);
			// An invalid result is not rejected here; the request continues unauthenticated and
			// authorization decides later.
			if (result.isValid()) {
				// Authentication succeeded, now we set the principal in a modified request
				// so that it is present in the HttpServletRequests that are sent to servlets.
				HttpServletRequestBuilder modified = requests.modify(request);
				
				// If authentication succeeded, we now construct a principal:
				RoleBasedPrincipal principal = principals.principal(result);
				modified.principal(principal);
				
				// the result context is added as request attributes
				Map<String, Object> context = result.context();
				// Each context entry becomes a request attribute, so a key that is already an
				// attribute is overwritten by the builder.
				for (Map.Entry<String, Object> entry : context.entrySet()) {
					modified.addAttribute(entry.getKey(), entry.getValue());
				}
				
				// Build the new request and send to other filters/servlet
				HttpServletRequest authenticated = modified.build();
				log.fine("authenticated request as: " + authenticated);
				// Downstream filters and servlets see the wrapped request, not the original one.
				chain.doFilter(authenticated, response);
			} else {
				log.fine("did not authenticate request");
				// If authentication does not succeed here, the original
				// request is passed on unchanged.
				chain.doFilter(request, response);
			}
		} else {
			chain.doFilter(request, response);
		}
	}
	
	private Authenticators authenticators(Services scope) {
		return scope.acquire(Authenticators.class);
	}
	
	private final RoleBasedPrincipals principals;
	private final HttpRequests requests;
	private final Log log;
}
