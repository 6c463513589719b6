package oracle.dbtools.http.cookies.crypto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpCookie;

/**
 * Stores a multi-valued string map in a cookie in encoded form, so that only values this side
 * produced are read back; a cookie that cannot be decoded reads as null.
 */
public interface CryptoCookies {
	
	/**
	 * Add a cookie with crypto values to the response.
	 * 
	 * @param response
	 * @param name
	 * @param values The values to crypto and add.
	 */
	void add(HttpServletResponse response, String name, MultiAssociativeArray<String,String> values);
	
	/**
	 * Clear the cookie.
	 * 
	 * @param request
	 * @param response
	 * @param name
	 */
	abstract void clear(HttpServletRequest request, HttpServletResponse response, String name);

	/**
	 * Return the cookie containing crypto values as a map.
	 * 
	 * @param request
	 * @param name
	 * @return the cookie containing crypto values as a map or <code>null</code> if the cookie isn't present or is invalid.
	 */
	abstract MultiAssociativeArray<String, String> get(HttpServletRequest request, String name);
	
	/**
	 * Return the crypto cookie as a map.
	 * 
	 * @param cookie The cookie.
	 * @return the cookie containing crypto values as a map or <code>null</code> if the cookie is absent or invalid.
	 */
	abstract MultiAssociativeArray<String, String> get(HttpCookie cookie);

}
