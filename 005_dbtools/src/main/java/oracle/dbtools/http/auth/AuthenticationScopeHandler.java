package oracle.dbtools.http.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.auth.EnumCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;

/**
 * Call back handler that determines one {@link AuthenticationScope} 
 * that applies to the current servlet request at construction time.
 * <p>
 * If no servlet request can be obtained from the parent, 
 * the default scope is used.
 */
public class AuthenticationScopeHandler extends CallbackHandlerBase {

	/**
	 * Create the callback handler, look for a servlet request
	 * using {@link HttpServletRequestCallback} and determine 
	 * the authentication scope for the request.
	 * @param defaultScope the default scope
	 * @param parent the parent to call for all other callbacks
	 */
	public AuthenticationScopeHandler(AuthenticationScope defaultScope, CallbackHandler parent) {
		super(parent);
		HttpServletRequestCallback request = new HttpServletRequestCallback();
		// The parent is asked for the request once, at construction, so the scope is fixed for the
		// lifetime of this handler.
		if(callback(request)) {
			HttpServletRequest req = request.getRequest();
			HttpAuthenticationScope authScope = new HttpAuthenticationScope(defaultScope);
			this.authScope = authScope.authenticationScope(req);
		} else {
			this.authScope = defaultScope;
		}
	}

	@Override
	protected boolean handle(Callback callback) {
		// Only enum callbacks typed to AuthenticationScope are answered; other enum types go to
		// the parent.
		if(callback instanceof EnumCallback<?>) {
			Class<?> type = ((EnumCallback<?>) callback).type();
			if(AuthenticationScope.class.equals(type)) {
				@SuppressWarnings("unchecked")
				EnumCallback<AuthenticationScope> cb = (EnumCallback<AuthenticationScope>) callback;
				cb.set(authScope);
				return true;
			}
		}
		// Returning false lets the base class forward the callback to the parent.
		return false;
	}

	private final AuthenticationScope authScope;
}
