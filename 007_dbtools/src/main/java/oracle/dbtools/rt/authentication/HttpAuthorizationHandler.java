package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.Callback;

import oracle.dbtools.rt.web.RequestEntity;

/**
 * Callback handler that supplies the credentials from the HTTP Basic
 * authentication header, if present.
 */
public class HttpAuthorizationHandler extends BaseHandler {

	/**
	 * Constructor.
	 * 
	 * @param request  Request object.
	 */
	public HttpAuthorizationHandler(RequestEntity request) {
		// Credentials come only from a Basic Authorization header; without one, name and password
		// callbacks stay unfilled.
		super(request, HttpBasicAuthentication.credentials(request));
	}

	@Override
	protected void handle(Callback callback) {
		super.handle(callback);
	}
}
