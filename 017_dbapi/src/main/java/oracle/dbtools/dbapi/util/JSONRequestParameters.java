package oracle.dbtools.dbapi.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Extracts request parameters from a request whose body is a JSON object.
 */
public interface JSONRequestParameters {
	/**
	 * 
	 * @param request The http request 
	 * @return map that contains the request parameters extracted from the request.
	 */
	public Map<String, char[]> extractParameters(HttpServletRequest request);
}
