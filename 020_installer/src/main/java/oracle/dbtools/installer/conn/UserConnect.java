package oracle.dbtools.installer.conn;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.config.db.DatabaseURL;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The class has static functions 1. Provides the conn object for the database and schema passed 2.
 * Builds the database url and connection factory type from the installation parameters.
 */
public class UserConnect extends UserConnectBase {

	/**
	 * Returned in place of a plain SYS user name so that SYS always logs in with the SYSDBA role.
	 */
	private static final String SYS_AS_SYSDBA = "SYS AS SYSDBA";
	public static final int INSUFFICIENT_PRIVILEGES = 1031;
	public static final int INVALID_USERNAME_PASSWORD = 1017;
	public static final int MAX_INVALID_PW_ALLOWED = 2;
	public static final int MAX_INVALID_USR_ALLOWED = 4;
	public static final int NO_DATA_FOUND = 1403;

	/**
	 * Returning the DB connection.
	 *
	 * @param conf -- configuration
	 * @param installParams -- DB installation params
	 * @param username -- database user
	 * @param encryptPassword -- encrypted password
	 * @return Connection
	 *
	 * @throws Exception -- Exception
	 */
	public static Connection getConnection(Configuration conf, Map<String, String> installParams, String username,
			String encryptPassword) throws Exception {
		// Opens the connection without the CDB root privilege check; the caller owns the returned
		// connection and must close it.
		return new UserConnect().getDbConnection(conf, installParams, username, encryptPassword, false);
	}

	/**
	 * Returning the DB connection with a check for valid privilege user.
	 *
	 * @param conf -- configuration
	 * @param installParams -- DB installation params
	 * @param username -- database user
	 * @param encryptPassword -- encrypted password
	 * @return Connection
	 *
	 * @throws Exception -- Exception
	 */
	public static Connection getPrivilegeUserConnection(Configuration conf, Map<String, String> installParams,
			String username, String encryptPassword) throws Exception {
		// Same as getConnection, but it also runs the CDB root check, which rejects any user other
		// than SYS AS SYSDBA when connected to the root container.
		return new UserConnect().getDbConnection(conf, installParams, username, encryptPassword, true);
	}

	/**
	 * Build the database url based on the specified parameter
	 *
	 * @param installParams -- DB installation params
	 * @return the database url
	 * @throws InstallerException if a required parameter is missing or invalid
	 */
	public static String getDBUrl(Map<String, String> installParams) throws InstallerException {
		String url = null;
		String errMsg = null;
		DatabaseURLs urls = new DatabaseURLs();
		DatabaseURL.Builder builder = urls.builder();
		// A missing or empty db.connectionType means "basic", and a missing jdbc.DriverType means
		// "thin". The switch below compares this exact string, so a value in another case falls
		// through to the invalid-value error.
		String dbConnType = !NullOrEmpty.nullOrEmpty(installParams.get("db.connectionType"))
				? installParams.get("db.connectionType")
				: "basic";
		String dbDriverType = !NullOrEmpty.nullOrEmpty(installParams.get("jdbc.DriverType"))
				? installParams.get("jdbc.DriverType")
				: "thin";
		DatabaseURL.ConnectionType connType = DatabaseURL.ConnectionType.from(dbConnType);
		DatabaseURL.DriverType driverType = DatabaseURL.DriverType.from(dbDriverType);
		// This throws when db.connectionType is "customurl" and db.customURL is empty, before the
		// switch can report the missing parameter itself.
		builder.connectionFactoryType(getConnectionFactoryType(installParams));
		builder.connectionType(connType);
		builder.driverType(driverType);
		switch (dbConnType) {
		case "basic":
			String host = installParams.get("db.hostname");
			String port = installParams.get("db.port");
			String serviceName = installParams.get("db.servicename");
			String sid = installParams.get("db.sid");
			// Host and port are both required, plus at least one of service name or SID. Every
			// missing key goes into a single message, so the user can fix them all in one pass.
			if (NullOrEmpty.nullOrEmpty(host) || NullOrEmpty.nullOrEmpty(port)
					|| (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid))) {
				StringBuilder sb = new StringBuilder();
				if (NullOrEmpty.nullOrEmpty(host)) {
					sb.append("db.hostname").append(" ");
				}
				if (NullOrEmpty.nullOrEmpty(port)) {
					sb.append("db.port").append(" ");
				}
				if (NullOrEmpty.nullOrEmpty(serviceName)
						&& NullOrEmpty.nullOrEmpty(sid)) {
					sb.append(SetupMessages.get("ERR_CONN_SRVC_SID"));
				}
				errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
				// Leaves the switch with url still null, so the errMsg check below throws.
				break;
			}

			builder.host(installParams.get("db.hostname"));
			// A port that is not numeric throws NumberFormatException here rather than an
			// InstallerException.
			builder.port(Integer.parseInt(installParams.get("db.port")));
			// When both are given, the service name takes precedence over the SID.
			if (!NullOrEmpty.nullOrEmpty(serviceName)) {
				builder.service(serviceName);
			} else {
				builder.sid(sid);
			}
			url = builder.build().url();
			break;
		case "tns":
			String tnsAlias = installParams.get("db.tnsAliasName");
			String tnsFldr = installParams.get("db.tnsDirectory");
			if (NullOrEmpty.nullOrEmpty(tnsAlias) || NullOrEmpty.nullOrEmpty(tnsFldr)) {
				StringBuilder sb = new StringBuilder();
				if (NullOrEmpty.nullOrEmpty(tnsAlias)) {
					sb.append("db.tnsAliasName").append(" ");
				}
				if (NullOrEmpty.nullOrEmpty(tnsFldr)) {
					sb.append("db.tnsDirectory");
				}
				errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
				break;
			}
			builder.tnsAliasName(tnsAlias);
			Path tnsPath = Paths.get(tnsFldr);
			builder.tnsFolder(tnsPath);
			url = builder.build().url();
			break;
		case "customurl":
			String customurl = installParams.get("db.customURL");
			if (!NullOrEmpty.nullOrEmpty(customurl)) {
				builder.customURL(customurl);
				url = builder.build().url();
			} else {
				errMsg = SetupMessages.format("ERR_MISSING_PARAM", "db.customURL");
			}
			break;
		default:
			errMsg = SetupMessages.format("ERR_PARAM_INVALID_VALUE", "db.connectionType", dbConnType);
		}
		// Reaching this point with neither a url nor an errMsg only happens if the builder returns
		// an empty url.
		if (!NullOrEmpty.nullOrEmpty(url)) {
			return url;
		}
		if (errMsg != null) {
			throw new InstallerException(errMsg);
		}
		throw new InstallerException("Unknown error occurred");
	}

	/**
	 * Return the database url based on configuration object
	 *
	 * @param conf --configuration
	 * @return url of the database, or null when no configuration is given
	 */
	public static String getDBUrl(Configuration conf) {
		// A null configuration gives a null url; the overload that takes connParams depends on
		// this to fall back to the parameters.
		if (conf != null) {
			DatabaseURLs urls = new DatabaseURLs();
			String url = urls.getURL(conf);
			return url;
		}
		return null;
	}

	/**
	 * Determine the Connection Factory Type based on installation parameters. If you are using a
	 * customurl and it's not a oracle database then you must set the connection factory type to
	 * CUSTOM
	 *
	 * @param installParams -- DB installation params
	 * @return ConnectionFactoryType
	 */
	public static ConnectionFactoryType getConnectionFactoryType(Map<String, String> installParams)
			throws InstallerException {
		String connectionType = installParams.get("db.connectionType");
		ConnectionFactoryType type;
		// Only "customurl" can change the factory type. A custom URL whose prefix is not
		// "jdbc:oracle" (compared without regard to case) uses CUSTOM; everything else uses
		// DEFAULT.
		if ("customurl".equals(connectionType)) {
			String customUrl = installParams.get("db.customURL");
			if (NullOrEmpty.nullOrEmpty(customUrl)) {
				throw new InstallerException("The db.customURL parameter is missing");
			}
			if (!customUrl.toLowerCase().startsWith("jdbc:oracle")) {
				type = ConnectionFactoryType.CUSTOM;
			} else {
				type = ConnectionFactoryType.DEFAULT;
			}
		} else {
			type = ConnectionFactoryType.DEFAULT;
		}
		return type;
	}

	/**
	 * Helper routine to determine the connection factory type.
	 *
	 * @param conf -- installer configuration
	 * @param connParams -- connection parameters
	 * @return The connection factory type
	 */
	public static ConnectionFactoryType getConnectionFactoryType(Configuration conf, Map<String, String> connParams) {
		ConnectionFactoryType connFactType = null;
		// Order of precedence: the configuration, then an explicit conn.factory.type, then a type
		// derived from the install parameters.
		if (conf != null) {
			connFactType = ConnectionFactoryType.connectionFactoryType(conf);
		} else {
			String moniker = connParams.get("conn.factory.type");
			if (NullOrEmpty.nullOrEmpty(moniker)) {
				connFactType = getConnectionFactoryType(connParams);
			} else {
				// The moniker is upper-cased to match the enum constant name, so "custom" resolves
				// to CUSTOM. An unknown name throws IllegalArgumentException.
				connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
			}
		}
		return connFactType;
	}

	/**
	 * Helper routine, returns the database url used by the connection object
	 *
	 * @param conf -- installer configuration
	 * @param connParams -- connection parameters
	 * @return The url string of a database
	 */
	public static String getDBUrl(Configuration conf, Map<String, String> connParams) {
		String url = null;
		// A configuration, when given, wins. Otherwise an explicit db.url is used, and only if
		// that key is absent is the url built from the host, TNS or custom parameters. An empty
		// db.url is returned as is, not rebuilt.
		if (conf != null) {
			url = getDBUrl(conf);
		} else {
			url = connParams.get("db.url");
			if (url == null) {
				url = UserConnect.getDBUrl(connParams);
			}
		}
		return url;
	}

	/**
	 * Checking the user name and return the login user name.
	 *
	 * @param user -- user name
	 * @return String
	 */
	public static String checkUsername(String user) {
		// Input such as " sys " matches, because it is trimmed and upper-cased first. Any other
		// name, null or empty is returned unchanged.
		if (!NullOrEmpty.nullOrEmpty(user)) {
			if ("SYS".equals(user.trim().toUpperCase())) {
				return SYS_AS_SYSDBA;
			}
		}
		return user;
	}
}
