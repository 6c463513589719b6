/*
 * Supplies a new builder for mapping route patterns to authorization constraints.
 */
package oracle.dbtools.http.auth;

public interface AuthorizationConstraints {

	AuthorizationMappings.Builder mappingsBuilder();
}
