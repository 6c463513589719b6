/*
 * Authorizes a request before a servlet is dispatched by handing the request and response to
 * RequestAuthorization.authorize and returning whatever request it gives back. It is registered at
 * priority MAX_VALUE-9, one below the constraint hook's MAX_VALUE-8.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Do authorization on the request prior to servlet dispatch.
 */
@Provides
@Priority(Integer.MAX_VALUE-9)
public class AuthorizationDispatchHook extends DispatchHookBase implements DispatchHook {
	
	@Inject
	AuthorizationDispatchHook(RequestAuthorization auth) {
		this.auth = auth;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		// This hook adds no decision of its own; allowing or refusing the request is left entirely
		// to RequestAuthorization.
		return auth.authorize(request, response);
	}
	
	private final RequestAuthorization auth;
}
