/*
 * Before a servlet is dispatched, chooses the authorization constraint for the request and
 * attaches it through RequestAuthorization, returning the request that addConstraint gives back. A
 * servlet implementing HasDynamicAuthorization is asked first; otherwise the constraint
 * RequestAuthorization maps for the request is used.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Determine the {@link AuthorizationConstraint} for a request and add it
 * to the request via {@link RequestAuthorization}.
 * <p>
 * A servlet implementing {@link HasDynamicAuthorization} may supply its own
 * constraint, otherwise the constraint mapped for the request is used.
 */
@Provides
@Priority(Integer.MAX_VALUE-8)
public class AuthorizationConstraintsDispatchHook extends DispatchHookBase implements DispatchHook {
	
	@Inject
	AuthorizationConstraintsDispatchHook(RequestAuthorization auth) {
		this.auth = auth;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		
		AuthorizationConstraint constraint = getConstraint(servlet, request);
		return auth.addConstraint(request, constraint);
	}
	
	private AuthorizationConstraint getConstraint(Servlet servlet, HttpServletRequest request) throws ServletResponseException {
		AuthorizationConstraint constraint = null;
		if(servlet instanceof HasDynamicAuthorization) {
			try {
				constraint = ((HasDynamicAuthorization)servlet).getConstraint(request);
			} catch (ServletException | IOException e) {
				// adapt turns the servlet's checked ServletException or IOException into a
				// throwable this method may declare, so a failing dynamic lookup ends the hook
				// rather than falling back.
				throw adapt(e);
			}
		}
		
		// The marker is compared by identity, so only that exact instance means use defaults; a
		// null answer from the servlet falls back the same way.
		if(constraint == null || HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS == constraint) {
			constraint = auth.authorizationConstraint(request);
		}
		
		return constraint;
	}
	
	private final RequestAuthorization auth;
}
