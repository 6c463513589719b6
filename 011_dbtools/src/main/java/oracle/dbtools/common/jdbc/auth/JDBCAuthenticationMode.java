package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The mode of JDBC schema authentication.
 */
public enum JDBCAuthenticationMode {

	/** no authentication */
	DISABLED,
	/** only those user schemas that have ORDS enabled can authenticate (using their schema credentials) */
	ENABLED_SCHEMAS,
	/** any schema can authenticate using its schema credentials */
	ANY_SCHEMA;

	/**
	 * Authentication mode.
	 *
	 * @param conf the conf
	 * @return the JDBC authentication mode
	 */
	public static JDBCAuthenticationMode authenticationMode(Configuration conf) {
		JDBCAuthenticationMode authenticationMode = DISABLED;
		// Keys that are not set default to "false".
		boolean jdbcAuthEnabled = PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
		boolean restEnabledSql = PrimitiveTypes.valueOf(conf.get("restEnabledSql.active", "false"), Boolean.class);
		// jdbc.auth.enabled wins over restEnabledSql.active. A configured request authentication
		// function turns it off, and with neither flag the mode is DISABLED.
		if (jdbcAuthEnabled) {
			boolean securityRequestAuthenticationFunctionEnabled = conf.get("security.requestAuthenticationFunction") != null;
			if (securityRequestAuthenticationFunctionEnabled) {
				authenticationMode = DISABLED;
			} else {
				authenticationMode = ANY_SCHEMA;
			}
		} else if (restEnabledSql) {
			authenticationMode = ENABLED_SCHEMAS;
		}
		return authenticationMode;
	}
}
