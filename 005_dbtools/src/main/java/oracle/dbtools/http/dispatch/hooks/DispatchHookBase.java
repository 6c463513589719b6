/*
 * Helpers shared by hooks for reading per-request state stored as request attributes and for
 * turning failures into response exceptions.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.ServletResponseException;

public abstract class DispatchHookBase implements DispatchHook {
	protected DispatchHookBase() {
	}

	/**
	 * A ServletResponseException is returned for the caller to throw; any other cause is thrown
	 * here, wrapped with this hook named.
	 */
	protected final ServletResponseException adapt(Throwable cause) throws DispatchHookException {
		if (cause instanceof ServletResponseException) return (ServletResponseException)cause;
		else throw new DispatchHookException(this, cause);
	}

	protected final DispatchScore score(HttpServletRequest request) {
		// A request lacking the score attribute fails here with NullPointerException.
		return Objects.requireNonNull((DispatchScore)request.getAttribute("oracle.dbtools.http.servlet.dispatch.score"));
	}

	protected final Services services(HttpServletRequest request) {
		return (Services)request.getAttribute(Services.SERVICES_ATTRIBUTE);
	}
}
