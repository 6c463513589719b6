/*
 * Exposes named parameter values as a map keyed by parameter name.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

public interface ParameterResult {
    Map<String, Object> parameters();
}
