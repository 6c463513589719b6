package oracle.dbtools.http.routes;

import java.util.Set;

/**
 * A route pattern that has named segments that are assigned to a value and be used
 * (and perhaps mapped to query parameters by the request handling infrastructure.
 */
public interface NamedPattern extends RoutePattern {
	/**
	 * Names of the pattern's named segments, which hold the values matched from the path.
	 */
	Set<String> parameters();
	Builder modify();
}
