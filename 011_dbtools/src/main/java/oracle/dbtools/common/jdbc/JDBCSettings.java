/*
 * Defines the configuration keys for database pools and JDBC behaviour, and pairs each key with a
 * ConfigurationSetting that holds its default value and, for some, a localized description or
 * extra flags. Each private field is tagged @Named with one of the public key constants, so a
 * setting and the code that reads it by string key share one name. All settings, descriptions and
 * derived defaults are built once, when the class is initialized. Several int default constants
 * repeat literals that are passed to the settings rather than being referenced by them, so a
 * change to one must be copied to the other.
 */
package oracle.dbtools.common.jdbc;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.ucp.ConnectionCleanupMode;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * JDBC specific configuration settings.
 * 
 */
@Provides
public abstract class JDBCSettings {
	public static final String ADMINISTRATOR_ROLE_NAME = "jdbc.auth.admin.role";
	public static final String CONNECTION_CLEANUP_MODE = "jdbc.cleanup.mode";
	public static final String CONNECTION_USE_COUNT = "jdbc.MaxConnectionReuseCount";
	public static final String DB_CONNECTION_TYPE = "db.connectionType";
	public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
	public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";
	/**
	 * Unlike its neighbours this is a value, not a key: it is the default of the db.username
	 * setting.
	 */
	public static final String DEFAULT_USER = "ORDS_PUBLIC_USER";
	public static final String HOST = "db.hostname";
	public static final String JDBC_AUTHENTICATION_ENABLED = "jdbc.auth.enabled";
	public static final String JDBC_DRIVER_NAME = "jdbc.driverName";
	public static final String JDBC_DRIVER_TYPE = "jdbc.DriverType";
	public static final String JDBC_INACTIVITY_TIMEOUT = "jdbc.InactivityTimeout";
	/**
	 * Same number as the literal given to _JDBC_INACTIVITY_TIMEOUT; the setting does not read this
	 * constant, so the two only agree while both are edited together.
	 */
	public static final int    JDBC_INACTIVITY_TIMEOUT_DEFAULT = 1800;
	public static final String JDBC_INITIAL_LIMIT = "jdbc.InitialLimit";
	/**
	 * Matches the literal 3 in _JDBC_INITIAL_LIMIT, which does not reference it.
	 */
	public static final int    JDBC_INITIAL_LIMIT_DEFAULT = 3;
	public static final String JDBC_MAX_LIMIT = "jdbc.MaxLimit";
	/**
	 * Matches the literal 10 in _JDBC_MAX_LIMIT, which does not reference it.
	 */
	public static final int    JDBC_MAX_LIMIT_DEFAULT = 10;
	public static final String JDBC_MAX_STATEMENTS_LIMIT = "jdbc.MaxStatementsLimit";
	/**
	 * Matches the literal 10 in _JDBC_MAX_STATEMENTS_LIMIT, which does not reference it.
	 */
	public static final int    JDBC_MAX_STATEMENTS_LIMIT_DEFAULT = 10;
	public static final String JDBC_MIN_LIMIT = "jdbc.MinLimit";
	/**
	 * Matches the literal 2 in _JDBC_MIN_LIMIT, which does not reference it.
	 */
	public static final int    JDBC_MIN_LIMIT_DEFAULT = 2;
	public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
	public static final String PASSWORD = "db.password";
	public static final String PLSQL_GATEWAY_MODE = "plsql.gateway.mode";
	public static final String POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";
	/**
	 * Kept as text and turned into a TimeDuration by TimeDuration.parse when _POOL_DESTROY_TIMEOUT
	 * is built, so it must stay in a form that parse accepts.
	 */
	public static final String POOL_DESTROY_TIMEOUT_DEFAULT = "5m";
	public static final String PORT = "db.port";
	public static final String REST_ENABLED_SQL_ENABLED = "restEnabledSql.active";
	public static final String SERVICE = "db.servicename";
	public static final String SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
	public static final String USER = "db.username";
	public static final String WALLET_CACHE_FOLDER = "db.wallet.cache";
	/**
	 * Computed once at class load from the java.io.tmpdir property, so later changes to that
	 * property have no effect; with a temp dir of /tmp and an abbreviation of abc it yields
	 * /tmp/abc-wallet-cache.
	 */
	public static final String WALLET_CACHE_FOLDER_DEFAULT = System.getProperty("java.io.tmpdir") + File.separator + Version.INSTANCE.getProductAbbreviation() + "-wallet-cache";
	
	/**
	 * Runs during the static field initializers below, so each description is resolved through
	 * DbCommonMessages at class load.
	 */
	private static final Translatable message(String messageId, Object...arguments) {
		return DbCommonMessages.from(messageId, arguments);
	}

	@Named(ADMINISTRATOR_ROLE_NAME)
	private static final ConfigurationSetting _ADMINISTRATOR_ROLE_NAME = ConfigurationSetting.setting().build();
	/**
	 * A typed setting whose value is a ConnectionCleanupMode constant, defaulting to RECYCLE.
	 */
	@Named(CONNECTION_CLEANUP_MODE)
	private static final ConfigurationSetting _CONNECTION_CLEANUP_MODE = ConfigurationSetting.setting(ConnectionCleanupMode.class,ConnectionCleanupMode.RECYCLE);
	@Named(CONNECTION_USE_COUNT)
	private static final ConfigurationSetting _CONNECTION_USE_COUNT = ConfigurationSetting.setting(1000);
	@Named(DB_CONNECTION_TYPE)
	private static final ConfigurationSetting _DB_CONNECTION_TYPE = ConfigurationSetting.setting().description(message("DB_CONN_TYPE_DESCRIPTION")).build();
	/**
	 * Built through modify() and global(true), the same chain used for the wallet cache folder;
	 * the other settings do not set this flag.
	 */
	@Named(DB_INVALID_POOL_TIMEOUT)
	private static final ConfigurationSetting _DB_INVALID_POOL_TIMEOUT = ConfigurationSetting.setting(new TimeDuration(15, TimeUnit.MINUTES)).modify().global(true).build();
	@Named(DEBUG_TRACK_RESOURCES)
	private static final ConfigurationSetting _DEBUG_TRACK_RESOURCES = ConfigurationSetting.setting(false);
	@Named(HOST)
	private static final ConfigurationSetting _HOST = ConfigurationSetting.setting().description(message("HOST_DESCRIPTION")).build();
	@Named(JDBC_AUTHENTICATION_ENABLED)
	private static final ConfigurationSetting _JDBC_AUTHENTICATION_ENABLED = ConfigurationSetting.setting(false,message("JDBC_AUTH_ENABLED_DESCRIPTION"));
	@Named(JDBC_DRIVER_NAME)
	private static final ConfigurationSetting _JDBC_DRIVER_NAME =	ConfigurationSetting.setting().description(message("JDBC_DRIVER_NAME_DESCRIPTION")).build();
	@Named(JDBC_DRIVER_TYPE)
	private static final ConfigurationSetting _JDBC_DRIVER_TYPE = ConfigurationSetting.setting("thin",message("JDBC_DRIVER_TYPE_DESCRIPTION"));
	@Named(JDBC_INACTIVITY_TIMEOUT)
	private static final ConfigurationSetting _JDBC_INACTIVITY_TIMEOUT =	ConfigurationSetting.setting(1800, message("JDBC_INACTIVITY_TIMEOUT_DESCRIPTION"));
	@Named(JDBC_INITIAL_LIMIT)
	private static final ConfigurationSetting _JDBC_INITIAL_LIMIT =	ConfigurationSetting.setting(3,message("JDBC_INITIAL_LIMIT_DESCRIPTION"));
	@Named(JDBC_MAX_LIMIT)
	private static final ConfigurationSetting _JDBC_MAX_LIMIT = ConfigurationSetting.setting(10,message("JDBC_MAX_LIMIT_DESCRIPTION"));
	@Named(JDBC_MAX_STATEMENTS_LIMIT)
	private static final ConfigurationSetting _JDBC_MAX_STATEMENTS_LIMIT =	ConfigurationSetting.setting(10,message("JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION"));
	@Named(JDBC_MIN_LIMIT)
	private static final ConfigurationSetting _JDBC_MIN_LIMIT =	ConfigurationSetting.setting(2, message("JDBC_MIN_LIMIT_DESCRIPTION"));
	@Named(JDBC_STATEMENT_TIMEOUT)
	private static final ConfigurationSetting _JDBC_STATEMENT_TIMEOUT = ConfigurationSetting.setting(new TimeDuration(15, TimeUnit.MINUTES));
	/**
	 * The only setting marked secure, and it has no default value.
	 */
	@Named(PASSWORD)
	private static final ConfigurationSetting _PASSWORD = ConfigurationSetting.setting().secure(true).description(message("PASSWORD_DESCRIPTION")).build();
	@Named(PLSQL_GATEWAY_MODE)
	private static final ConfigurationSetting _PLSQL_GATEWAY_MODE = ConfigurationSetting.setting("disabled");
	/**
	 * Default comes from parsing POOL_DESTROY_TIMEOUT_DEFAULT, so the text constant and this
	 * setting cannot drift apart.
	 */
	@Named(POOL_DESTROY_TIMEOUT)
	private static final ConfigurationSetting _POOL_DESTROY_TIMEOUT = ConfigurationSetting.setting(TimeDuration.parse(POOL_DESTROY_TIMEOUT_DEFAULT));
	@Named(PORT)
	private static final ConfigurationSetting _PORT = ConfigurationSetting.setting(1521,message("PORT_DESCRIPTION"));
	@Named(REST_ENABLED_SQL_ENABLED)
	private static final ConfigurationSetting _REST_ENABLED_SQL_ENABLED = ConfigurationSetting.setting(false);
	@Named(SERVICE)
	private static final ConfigurationSetting _SERVICE = ConfigurationSetting.setting().description(message("SERVICE_DESCRIPTION")).build();
	/**
	 * Sets the default explicitly to null, whereas the other builder-made settings without a value
	 * never call defaultValue.
	 */
	@Named(SERVICE_NAME_SUFFIX)
	private static final ConfigurationSetting _SERVICE_NAME_SUFFIX = ConfigurationSetting.setting().defaultValue(null).build();
	/**
	 * Defaults to the DEFAULT_USER constant declared above.
	 */
	@Named(USER)
	private static final ConfigurationSetting _USER = ConfigurationSetting.setting(DEFAULT_USER,message("USER_DESCRIPTION"));
	/**
	 * Defaults to the temp-directory path computed in WALLET_CACHE_FOLDER_DEFAULT and is flagged
	 * global.
	 */
	@Named(WALLET_CACHE_FOLDER)
	private static final ConfigurationSetting _WALLET_CACHE_FOLDER = ConfigurationSetting.setting(WALLET_CACHE_FOLDER_DEFAULT).modify().global(true).build();
	
}
