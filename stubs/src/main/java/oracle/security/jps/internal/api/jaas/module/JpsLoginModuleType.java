/* Stand-in for the maker's platform security login module kinds: names the JAAS login configuration entry to use. */
package oracle.security.jps.internal.api.jaas.module;

public enum JpsLoginModuleType {
	/**
	 * Only one of the platform's login module kinds.
	 */
	USER_AUTHENTICATION
}
