package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Base of the plugin servlets. By default the servlet uses the default authorization
 * constraints and leaves error responses to the caller. A servlet that implements
 * {@link SupportsPatch} is sent PATCH requests.
 */
public abstract class HttpServletBase extends HttpServlet implements HasDynamicAuthorization, ErrorResponseHandler {

	@Override
	public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
		// Returns the marker for the default constraints; override to give a per-request
		// constraint.
		return USE_DEFAULT_CONSTRAINTS;
	}

	@Override
	public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
			throws ServletException, IOException {
		// false leaves the error response to the caller.
		return false;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// HttpServlet.service does not dispatch PATCH, so it is routed here first; otherwise it
		// falls through and is not implemented.
		if (SupportsPatch.PATCH.equals(request.getMethod()) && this instanceof SupportsPatch) {
			((SupportsPatch) this).doPatch(request, response);
		} else {
			super.service(request, response);
		}
	}

	/**
	 * Fixed so that serialized forms of subclasses stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
