package oracle.dbtools.http.auth;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.CookieCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;

/**
 * Handler for cookies, responds only to cookie callbacks, redirecting 
 * other callbacks.
 * <p>
 * Constructor extracts cookies from any HttpServletRequest callback
 * handled by the parent and adds them to a cookie map.  
 */
class CookieHandler extends CallbackHandlerBase {
	
	
	/**
	 * Create a cookie handler, get cookies from a servlet request 
	 * that can be discovered in callbacks at parent.
	 * @param parent the parent to redirect call backs to if this
	 * handler does not support call backs.
	 */
	CookieHandler(CallbackHandler parent) {
		super(parent);
		HttpServletRequestCallback request = new HttpServletRequestCallback();
		// Cookies are captured once at construction; later changes to the request are not seen.
		if(callback(request)) {
			HttpServletRequest req = request.getRequest();
			Cookie[] allCookies = req.getCookies();
			// getCookies() returns null when the request has no cookies
			if(allCookies != null) {
				for(Cookie cookie : allCookies) {
					String name = cookie.getName();
					String value = cookie.getValue();
					// For a repeated cookie name the last value wins.
					cookies.put(name, value);
				}
			}
		}
	}

	@Override
	protected boolean handle(Callback callback) {
		if(callback instanceof CookieCallback) {
			String name = ((CookieCallback) callback).getName();
			// An unknown cookie name sets a null value but still counts as handled.
			String value = cookies.get(name);
			((CookieCallback) callback).setValue(value);
			return true;
		}
		return false;
	}
	
	private final Map<String, String> cookies = new LinkedHashMap<>();
}
