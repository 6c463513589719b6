/*
 * Dispatch hook run before a servlet handles the request. It asks RemoteValidationProvider for a
 * constraint. If one comes back, it returns the request as rebuilt by
 * RequestAuthorization.addConstraint, so later authorization sees the constraint.
 */
package oracle.dbtools.http.remote.validate;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/** Adds the remote validation authorization constraint, if any, to each dispatched request. */
@Provides
@Priority(Integer.MAX_VALUE - 7)
public class RemoteAuthorizationConstraintsDispatchHook extends DispatchHookBase implements DispatchHook {

	private final RemoteValidationProvider remoteValidationProvider;
	private final RequestAuthorization auth;

	@Inject
	RemoteAuthorizationConstraintsDispatchHook(RequestAuthorization auth,
			RemoteValidationProvider remoteValidationProvider) {
		this.auth = auth;
		this.remoteValidationProvider = remoteValidationProvider;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		AuthorizationConstraint applicable = getConstraint(servlet, request);
		// Null means remote validation is not configured, is turned off by the validated-access
		// header setting, or has no validate link, so the request is returned untouched.
		if (applicable == null) {
			return request;
		}
		return auth.addConstraint(request, applicable);
	}

	/**
	 * The servlet argument is ignored; the constraint depends only on the request.
	 */
	private AuthorizationConstraint getConstraint(Servlet servlet, HttpServletRequest request) {
		return remoteValidationProvider.authorizationConstraint(request);
	}
}
