/*
 * Contract for turning an HTTP request into a flat string-to-string parameter map.
 */
package oracle.dbtools.sdw.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface JSONRequestParameters {

	Map<String, String> extractParamaters(HttpServletRequest request);
}
