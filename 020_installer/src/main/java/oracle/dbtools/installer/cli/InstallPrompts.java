/*
 * Runs the interactive console dialogue that installs, repairs or uninstalls the schema, and
 * returns every answer as a flat map of setting keys to string values. installerPrompts picks one
 * of three flows by the install type. Each flow may locate a configuration folder and pool and
 * load its Configuration to seed defaults, then collects credentials and a connection (basic, TNS
 * or custom URL), merges in parameters from the matching setup helper, and finally asks where
 * output should go. Defaults come first from the caller's default-settings map, which uses
 * option-style keys such as db-hostname, and then from the loaded configuration, which uses dotted
 * keys such as db.hostname.
 */
package oracle.dbtools.installer.cli;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;
import static oracle.dbtools.common.util.Passwords.goingOut;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.SchemaSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * All fields are final and set once by Builder, and the prompt methods keep their answers in local
 * builders rather than in fields.
 */
public class InstallPrompts {

    /**
     * Source of every answer and target of every message; the static builder method rejects a null
     * console.
     */
    private final CommandConsole console;
    /**
     * Preset answers keyed by option names such as config, db-pool or p, db-only, admin-user and
     * log-folder; for db-pool and db-only the presence of the key alone changes the preselected
     * choice. It is never null once Builder.build has run.
     */
    private final Map<String, String> defaultSettings;
    /**
     * Used only when building the legacy configuration migration.
     */
    private final Map<String, ConfigurationSetting> settings;
    /**
     * Chooses the flow in installerPrompts and the extra parameters in getSchemaParameters; it
     * stays null if Builder.installType was never called.
     */
    private final InstallType installType;
    /**
     * Receives warnings for rejected folder and port answers and fine-level traces of the gateway
     * info strings.
     */
    private final Log log;

    // Prompt Option values
    private static final String CHOICE_ENABLE_REST = "1";
    /**
     * These numbers match the order in which the three options are added to the gateway-mode
     * prompt built inside promptPlSqlGateway.
     */
    private static final String CHOICE_ENABLE_REST_GATEWAY = "2";
    private static final String CHOICE_ENABLE_GATEWAY = "3";

    /**
     * TNS is 2 and custom URL is 3 because that is the order of the options in
     * DB_CONN_TYPE_PROMPT, not the order of these declarations.
     */
    private static final String CHOICE_DB_CONN_BASIC = "1";
    private static final String CHOICE_DB_CONN_CUSTOM_URL = "3";
    private static final String CHOICE_DB_CONN_TNS = "2";

    /**
     * Second option of INSTALLATION_PROMPT, which installs or upgrades the schema without a
     * configuration.
     */
    private static final String CHOICE_DB_ONLY = "2";

    /**
     * Options of DB_SERVICENAME_OR_SID_PROMPT; promptBasicConn treats any answer other than 1 as
     * the SID choice.
     */
    private static final String CHOICE_DB_SERVICE_NAME = "1";
    private static final String CHOICE_DB_SID = "2";

    /**
     * Second option of INSTALL_CONN_TYPE_PROMPT, which enters a connection directly instead of
     * using a configuration folder.
     */
    private static final String CHOICE_SPECIFY_CONN = "2";

    /**
     * Second option of CONFIG_DB_POOL_TYPE_PROMPT, which asks for a named pool instead of the
     * default pool.
     */
    private static final String CHOICE_SPECIFY_DB_POOL = "2";

    /**
     * First option of LOG_PROMPT; any other answer adds no log keys to the result.
     */
    private static final String CHOICE_SPECIFY_LOG_FOLDER = "1";

    /**
     * First option of the repair and uninstall connection prompts, which uses a configuration
     * folder.
     */
    private static final String CHOICE_USE_CONFIG = "1";

    /**
     * Folder under the current working directory proposed when no log-folder default is given.
     */
    private static final String DEFAULT_LOG_FOLDER_NAME = "logs";
    /**
     * Pool name that getConfiguration maps to the dependencies' default pool folder instead of a
     * subfolder of the pools folder.
     */
    private static final String DEFAULT_POOL_FOLDER = "default";

    /**
     * Key and values of the status entry that promptFolder adds only when it may create the
     * folder; installPrompts loads an existing configuration only when the status is
     * FOLDER_EXISTS.
     */
    private static final String FOLDER_EXISTS = "folder.exists";
    private static final String FOLDER_NEW = "folder.new";
    private static final String FOLDER_STATUS = "folder.status";

    /**
     * Text that marks a container with no gateway user inside the gateway info strings; it is
     * compared as text, not as a Java null.
     */
    private static final String NULL_STR = "null";

    // The maximum port number (from 0 to 65535, inclusive).
    private static final int MAX_PORT_NUMBER = 65535;

    // Maximum number of tries allowed when entering database pool name.
    private static final int MAX_TRIES_DB_POOL_NAME = 10;

    // Maximum number of tries allowed when entering log folder or config folder.
    private static final int MAX_TRIES_FOLDER = 10;

    /**
     * Stores the arguments as given; Builder.build has already replaced null maps with empty ones,
     * so the map fields are non-null.
     */
    private InstallPrompts(CommandConsole console, Log log, Map<String, String> defaultSettings, InstallType installType,
            Map<String, ConfigurationSetting> settings) {
        this.console = console;
        this.log = log;
        this.defaultSettings = defaultSettings;
        this.installType = installType;
        this.settings = settings;
    }

    /**
     * Equality, like hashCode, uses only defaultSettings and installType, so instances that differ
     * only in console, log or settings compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof InstallPrompts))
            return false;
        InstallPrompts other = (InstallPrompts) obj;
        return Objects.equals(defaultSettings, other.defaultSettings) && installType == other.installType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultSettings, installType);
    }

    @Override
    public String toString() {
        // Leaves out the console, log and settings map.
        return "InstallPrompts [defaultSettings=" + defaultSettings + ", installType=" + installType + "]";
    }

    /**
     * Runs the flow for installType and returns its answers; any type other than the three handled
     * returns an empty map without printing or prompting.
     */
    public Map<String, String> installerPrompts() throws Exception {
        try {
            switch (installType) {

            case INSTALL:
                return installPrompts();

            case INSTALL_REPAIR:
                return installRepairPrompts();

            case UNINSTALL:
                return uninstallPrompts();

            default:
                return Maps.empty();
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Asks for the installation type, then (unless a schema-only install chose a direct
     * connection) the configuration folder and pool, then proxy-user credentials and connection,
     * schema parameters, gateway mode and the log folder. The gateway step reads config and
     * db-pool back from installMap, so the folder and pool steps must run before it.
     */
    public Map<String, String> installPrompts() throws Exception {

        displayInstallTitle();

        // Initialize variables
        ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();
        Map<String, String> installTypeMap;
        Map<String, String> configLocationMap;
        Map<String, String> dbPoolMap;

        Map<String, String> proxyUserConnInfoMap;

        // Stays null for a new folder or a direct connection, in which case later defaults come
        // only from defaultSettings and the prompts themselves.
        Configuration conf = null;

        // Prompt for installation type.
        installTypeMap = promptInstallationType();
        installMap.add(installTypeMap);

        // Check for db only
        boolean useConfig = true;
        // The map from promptInstallationType always holds db-only as true or false, so this parse
        // is exact.
        boolean isDbOnly = (installTypeMap.containsKey("db-only") && Boolean.parseBoolean(installTypeMap.get("db-only")));
        if (isDbOnly) {
            // Only a schema-only install offers to skip the configuration folder; a full install
            // always asks for one.
            String choice = INSTALL_CONN_TYPE_PROMPT.prompt(console);
            // check choice
            if (CHOICE_SPECIFY_CONN.equals(choice)) {
                useConfig = false;
            }
        }
        // promptConfigLocation is called with true here, so a missing folder is created and the
        // map records whether it already existed.
        if (useConfig) {

            // Prompt for location of configuration files.
            configLocationMap = promptConfigLocation(true);

            // Prompt for database pool to use.
            dbPoolMap = promptDbPool();

            // Only an existing folder can hold a configuration to migrate and load; a new folder
            // is passed on unchanged and conf stays null.
            if (configLocationMap.containsKey(FOLDER_STATUS)
                    && FOLDER_EXISTS.equals(configLocationMap.get(FOLDER_STATUS))) {
                // Locate configuration
                String configLoc = configLocationMap.get("config");
                // Migration runs before the configuration is loaded, and the path it returns
                // replaces the typed path for loading and for the output map.
                String dbPool = dbPoolMap.get("db-pool");
                // Migrate any legacy configuration settings to db specific proxy user settings
                Path configPath = checkMigrateLegacyConfig(configLoc, dbPool);

                // Tells the user when migration moved the configuration to a different folder.
                if (!configLoc.equals(configPath.toString())) {
                    // inform user the config path has changed
                    log.info(InstallCommandLineMessages.format(
                            "INFO_MIGRATE_CONFIG_PATH_CHANGED", configPath.toString(),
                            configLoc));
                }
                // Loading after migration means defaults reflect the migrated settings.
                conf = getConfiguration(configPath.toString(), dbPool);

                // The migrated path is added rather than configLocationMap, so the folder.status
                // entry is not passed on in this branch.
                installMap.add("config", configPath.toString()).add(dbPoolMap);
            } else {
                // New configuration
                installMap.add(configLocationMap).add(dbPoolMap);
            }
        }

        // Prompt for local db connection information for proxy user
        proxyUserConnInfoMap = promptProxyUserDbConnInfo(conf);

        // Get default schema parameters and other internal parameters
        Map<String, String> schemaParams = getSchemaParameters(conf, proxyUserConnInfoMap);

        // Prompt for gateway information
        Map<String, String> gatewayMap = promptPlSqlGateway(conf, schemaParams, installMap.get("config"),
                installMap.get("db-pool"));

        // Merge PL/SQL Gateway and Schema parameters
        Map<String, String> schemaGatewayMap = Maps.merge(schemaParams, gatewayMap);
        // Carries the gateway answers together with the schema parameters, including any installer
        // action the gateway step chose.
        installMap.add(schemaGatewayMap);

        // If we nothing to install then skip log folder prompt
        if ("skip".equals(schemaParams.get("installer"))) {
            // A skip from the setup helper means there is nothing to run, so no log folder is
            // asked for.
            return installMap.build();
        }

        // Prompt for log folder
        Map<String, String> logFolderMap = promptLogFolder();

        return installMap.add(logFolderMap).build();
    }

    /**
     * Asks whether to use a configuration folder or a direct connection, then admin credentials
     * and connection, repair parameters and the log folder. Unlike install, the folder must
     * already exist and there is no gateway step.
     */
    public Map<String, String> installRepairPrompts() throws Exception {

        displayRepairTitle();

        // Initialize variables
        ImmutableMap.Builder<String, String> repairMap = Immutables.maps().builder();
        Map<String, String> configLocationMap;
        Map<String, String> dbPoolMap;

        Map<String, String> adminConnInfoMap;

        // Prompt for database choice
        String choice = REPAIR_CONN_TYPE_PROMPT.prompt(console);
        boolean useConfig = CHOICE_USE_CONFIG.equals(choice);

        Configuration conf = null;
        // promptConfigLocation is called with false in this branch, so the folder must already
        // exist and no folder.status entry is returned.
        if (useConfig) {

            // Prompt for location of configuration files.
            configLocationMap = promptConfigLocation(false);

            // Prompt for database pool to use.
            dbPoolMap = promptDbPool();

            // Without a status entry this condition holds, so the configuration of the chosen
            // folder and pool is loaded.
            if (!configLocationMap.containsKey(FOLDER_STATUS)
                    || FOLDER_EXISTS.equals(configLocationMap.get(FOLDER_STATUS))) {
                // Locate configuration
                String configLoc = configLocationMap.get("config");
                // getConfiguration returns null only when the folder or pool is empty, which the
                // folder and pool prompts do not return.
                conf = getConfiguration(configLoc, dbPoolMap.get("db-pool"));
            }
            repairMap.add(configLocationMap).add(dbPoolMap);
        }

        // Prompt for local db connection information for repair user
        adminConnInfoMap = promptAdminDbConnInfo(conf);

        // Get default schema parameters and other internal parameters
        Map<String, String> schemaParams = getSchemaParameters(conf, adminConnInfoMap);
        // The repair parameters come from RepairSetup, built over the admin connection answers.
        repairMap.add(schemaParams);

        // If we nothing to repair then skip log folder prompt
        if ("skip".equals(schemaParams.get("installer"))) {
            return repairMap.build();
        }

        // Prompt for log folder
        Map<String, String> logFolderMap = promptLogFolder();

        return repairMap.add(logFolderMap).build();
    }

    /**
     * Follows the repair flow step for step, using the uninstall connection prompt and
     * UninstallSetup for the parameters.
     */
    public Map<String, String> uninstallPrompts() throws Exception {

        displayUninstallTitle();

        // Initialize variables
        ImmutableMap.Builder<String, String> uninstallMap = Immutables.maps().builder();
        Map<String, String> configLocationMap;
        Map<String, String> dbPoolMap;

        Map<String, String> adminConnInfoMap;

        // Prompt for database choice
        String choice = UNINSTALL_CONN_TYPE_PROMPT.prompt(console);
        boolean useConfig = CHOICE_USE_CONFIG.equals(choice);

        Configuration conf = null;
        if (useConfig) {

            // Prompt for location of configuration files.
            configLocationMap = promptConfigLocation(false);

            // Prompt for database pool to use.
            dbPoolMap = promptDbPool();

            // As in repair, the folder prompt ran with create false, so this branch always loads
            // the configuration.
            if (!configLocationMap.containsKey(FOLDER_STATUS)
                    || FOLDER_EXISTS.equals(configLocationMap.get(FOLDER_STATUS))) {
                // Locate configuration
                String configLoc = configLocationMap.get("config");
                conf = getConfiguration(configLoc, dbPoolMap.get("db-pool"));
            }
            uninstallMap.add(configLocationMap).add(dbPoolMap);
        }

        // Prompt for local db connection information for uninstall process
        adminConnInfoMap = promptAdminDbConnInfo(conf);

        // Get default schema parameters and other internal parameters
        Map<String, String> schemaParams = getSchemaParameters(conf, adminConnInfoMap);
        uninstallMap.add(schemaParams);

        // If we nothing to uninstall then skip log folder prompt
        if ("skip".equals(schemaParams.get("installer"))) {
            return uninstallMap.build();
        }

        // Prompt for log folder
        Map<String, String> logFolderMap = promptLogFolder();

        return uninstallMap.add(logFolderMap).build();
    }

    /**
     * Prints the title with the product name and version, followed by the subtitle.
     */
    private void displayInstallTitle() throws IOException {
        console.println(InstallCommandLineMessages.from("PROMPT_INSTALL_TITLE",
                getProductNameVersion()));
        console.println(InstallCommandLineMessages.from("INSTALL_SUBTITLE"));
    }

    private void displayRepairTitle() throws IOException {
        console.println(InstallCommandLineMessages.from("PROMPT_REPAIR_TITLE",
                getProductNameVersion()));
        console.println(InstallCommandLineMessages.from("REPAIR_SUBTITLE"));

    }

    private void displayUninstallTitle() throws IOException {

        console.println(InstallCommandLineMessages.from("PROMPT_UNINSTALL_TITLE",
                getProductNameVersion()));
        console.println(InstallCommandLineMessages.from("UNINSTALL_SUBTITLE"));
    }

    // Get configuration object from configuration folder and db pool
    private Configuration getConfiguration(String configLoc, String dbPool) throws Exception {

        // Check for config and/or db pool not being set
        if (nullOrEmpty(configLoc) || nullOrEmpty(dbPool)) {
            // Without both a folder and a pool there is nothing to locate; callers take null to
            // mean no existing configuration.
            return null;
        }

        // The wallets, global settings and pool dependencies are all rooted at this folder, and
        // the locator built over the chosen pool folder supplies the returned Configuration.
        Path configPath = Paths.get(configLoc);

        // Create wallets object
        Wallets wallets = new Wallets(configPath, null);

        // Get the local global settings
        LocalConfiguration globalSettings = new LocalConfiguration(log, configPath);
        // Create the dependencies object
        LocalPoolConfigDependencies deps = new LocalPoolConfigDependencies(log, globalSettings, configPath, wallets);

        // Determine pool folder
        Path poolFolder = (dbPool == null || DEFAULT_POOL_FOLDER.equals(dbPool)) ? deps.defaultPoolFolder()
                : deps.poolsFolder().resolve(dbPool);

        // Create pool locator
        LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);

        // Get configuration
        return locator.conf();
    }

    // Get configuration from legacy configuration object from configuration folder
    // and db pool
    private Path checkMigrateLegacyConfig(String configLoc, String dbPool) throws Exception {

        // Check for config and/or db pool not being set
        if (nullOrEmpty(configLoc) || nullOrEmpty(dbPool)) {
            // installPrompts calls this only with an existing folder and a pool from promptDbPool,
            // which is never empty.
            return null;
        }

        Path configPath = Paths.get(configLoc);

        // Migrate configuration
        Map<String, String> migrateMap = migrateLegacyConfigurations(configLoc, dbPool);

        // An empty map means the folder is not a legacy layout or the migration reported nothing,
        // and the typed path is kept.
        if (!migrateMap.isEmpty()) {
            // Get migrated config path
            String modifiedConfig = migrateMap.get("config");
            // The migration can write to a different folder; its config entry then becomes the
            // returned path.
            if (!configPath.toString().equals(modifiedConfig)) {
                configPath = Paths.get(modifiedConfig);
            }
        }
        return configPath;
    }

    /**
     * Runs the migration only when InstallMigrate recognises the folder as a legacy layout,
     * passing the chosen pool and the settings map; otherwise returns an empty map.
     */
    private Map<String, String> migrateLegacyConfigurations(String configLoc, String dbPool) throws Exception {

        Path confPath = Paths.get(configLoc);

        // Check for legacy configuration
        if (InstallMigrate.isLegacyConfiguration(confPath)) {
            // Run utility to migrate configuration
            InstallMigrate mig = InstallMigrate.builder(log).config(confPath).dbPoolOption(dbPool).using(settings)
                    .build();
            Map<String, String> migInfo = mig.migrateLegacyConfigurations();

            return migInfo;
        }
        return Maps.empty();
    }

    /**
     * Resolves one connection default: an option-style key present in defaultSettings wins even if
     * its value is empty, otherwise the dotted key of the loaded configuration, otherwise null.
     * For example defaultSettings {db-port=1522} with a configuration holding db.port=1521 gives
     * 1522.
     */
    private String getConnectionDefaultValue(Configuration conf, String optionKey, String settingKey) {
        String defaultValue = null;
        if (getDefaultSettings().containsKey(optionKey)) {
            defaultValue = getDefaultSettings().get(optionKey);
        } else if (conf != null) {
            defaultValue = conf.get(settingKey);
        }
        return defaultValue;
    }

    /**
     * Picks the connection type to preselect. Any host, port, service-name or SID key in
     * defaultSettings means basic, ahead of TNS keys, which come ahead of a custom URL. Only when
     * none is present is the configuration's db.connectionType read, and if that is empty the type
     * is inferred from which dotted settings are filled, with the same precedence.
     */
    private String getDefaultConnectionType(Configuration conf) {

        String connType = null;

        Set<String> option = getDefaultSettings().keySet();
        if (option.contains("db-hostname") || option.contains("db-port") || option.contains("db-servicename")
                || option.contains("db-sid")) {

            connType = "basic";
        } else if (option.contains("db-tns-alias") || option.contains("db-tns-dir")) {

            connType = "tns";
        } else if (option.contains("db-custom-url")) {

            connType = "customurl";
        }

        // Keys in defaultSettings always outrank the stored configuration.
        if (connType == null && conf != null) {
            connType = conf.get("db.connectionType");
            if (nullOrEmpty(connType)) {

                if (!nullOrEmpty(conf.get("db.hostname")) || !nullOrEmpty(conf.get("db.port"))
                        || !nullOrEmpty(conf.get("db.servicename")) || !nullOrEmpty(conf.get("db.sid"))) {

                    connType = "basic";
                } else if (!nullOrEmpty(conf.get("db.tnsAliasName")) || !nullOrEmpty(conf.get("db.tnsDirectory"))) {

                    connType = "tns";
                } else if (!nullOrEmpty(conf.get("db.customURL"))) {

                    connType = "customurl";
                }
            }
        }

        // Covers a null configuration and one with no connection settings; a stored type other
        // than the three known ones is returned as it is and promptDbConnType then preselects
        // basic.
        if (nullOrEmpty(connType)) {
            connType = "basic";
        }
        return connType;
    }

    private Map<String, String> getDefaultSettings() {
        return defaultSettings;
    }

    /**
     * Joins product name and version with a single space.
     */
    private String getProductNameVersion() {
        Version version = Version.INSTANCE;
        return version.getProductName() + " " + version.getVersion();
    }

    /**
     * Adds fixed product and schema values to the connection answers and hands the map to the
     * setup helper for installType, whose result is returned in its place; each helper is given
     * the console. The schema password is the literal <<GENERATE>> marker passed through goingOut
     * with an '@' prefix, the same form used for typed passwords.
     */
    private Map<String, String> getSchemaParameters(Configuration conf, Map<String, String> dbConnMap)
            throws Exception {

        // Get default schema parameters and other internal parameters
        ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder()
                .add(dbConnMap)
                .add("product.name", Version.INSTANCE.getProductName())
                .add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
                .add("product.version", Version.INSTANCE.getVersion())
                .add("schema.name", "ORDS_METADATA")
                .add("ords.schema.password", "@" + goingOut("<<GENERATE>>"))
                .add("exclude.user.public", Boolean.FALSE.toString().toUpperCase())
                .add("install.mode", "install.interactive");

        // Add additional parameters based on installation type
        switch (installType) {

        case INSTALL: {

            // Only install sets runtime.user, taken from any existing configuration.
            String runtimeUser = getRuntimeUser(conf);
            connMap.add("runtime.user", runtimeUser);

            return SchemaSetup.builder(console).build().schemaParams(connMap.build());
        }

        case INSTALL_REPAIR:
            return RepairSetup.builder(console).build().repairParameters(connMap.build());

        case UNINSTALL:
            return UninstallSetup.builder(console).build().uninstallParameters(connMap.build());

        // Status needs no schema parameters, so nothing is added.
        case INSTALL_STATUS:
            return Maps.empty();

        default:
            return Maps.empty();
        }
    }

    /**
     * Returns ORDS_PUBLIC_USER unless an existing configuration whose gateway mode is unset,
     * disabled or proxied has a non-empty db.username, which is returned instead. Example: mode
     * proxied with db.username APP_USER gives APP_USER; mode direct always keeps the default.
     */
    private String getRuntimeUser(Configuration conf) {

        // Default to ORDS_PUBLIC_USER
        String runtimeUser = "ORDS_PUBLIC_USER";

        if (conf != null) {

            // Set runtime user based on gateway mode
            boolean isDisabledMode = conf.get("plsql.gateway.mode") == null
                    || "disabled".equals(conf.get("plsql.gateway.mode"));
            boolean isProxiedMode = "proxied".equals(conf.get("plsql.gateway.mode"));
            if ((isDisabledMode || isProxiedMode) && !nullOrEmpty(conf.get("db.username"))) {
                runtimeUser = conf.get("db.username");
            }
        }
        return runtimeUser;
    }

    /**
     * Asks for admin credentials, then the connection type, then the fields for that type. The
     * returned map holds sys.user, sys.password, db.connectionType and the fields of the chosen
     * type; a type outside the three known ones raises IOException.
     */
    private Map<String, String> promptAdminDbConnInfo(Configuration conf) throws Exception {

        // Prompt for login information (Local Database connection information: User ID,
        // Password)
        Map<String, String> adminUserMap = promptAdminUser();

        // Prompt for local db connection
        Map<String, String> dbConnTypeMap = promptDbConnType(conf);

        ImmutableMap<String, String> adminUserConnType = Immutables.maps().builder()
                .add(adminUserMap)
                .add(dbConnTypeMap)
                .build();

        // Get database connection information from user
        String dbConnType = dbConnTypeMap.get("db.connectionType");
        if ("basic".equals(dbConnType)) {
            return promptBasicConn(adminUserConnType, conf);
        } else if ("tns".equals(dbConnType)) {
            return promptTnsConn(adminUserConnType, conf);
        } else if ("customurl".equals(dbConnType)) {
            return promptCustomUrlConn(adminUserConnType, conf);
        }
        throw new IOException(InstallCommandLineMessages.format("ERR_CONN_TYPE_UNKNOWN", dbConnType));
    }

    /**
     * The admin-user default may be absent. The name is passed through UserConnect.checkUsername
     * before it appears in the password prompt and in the result, and the password is kept only in
     * its goingOut form with an '@' prefix under sys.password.
     */
    private Map<String, String> promptAdminUser() throws IOException {

        // Prompt for administrator user name and password
        String defaultAdmin = getDefaultSettings().get("admin-user");
        String adminUser = ADMIN_USER_PROMPT.prompt(console, defaultAdmin);

        adminUser = UserConnect.checkUsername(adminUser);

        // Get the Oracle database user's password
        Prompt adminUserPassword = Prompt.builder()
                .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", adminUser), Prompt.Type.PASSWORD).build();
        String adminPwd = adminUserPassword.prompt(console);

        adminPwd = '@' + goingOut(adminPwd);

        return Immutables.maps().builder()
                .add("sys.user", adminUser)
                .add("sys.password", adminPwd)
                .build();
    }

    private Map<String, String> promptBasicConn(Map<String, String> userConnTypeMap, Configuration conf)
            throws Exception {

        // Each default is resolved by getConnectionDefaultValue, so option keys in defaultSettings
        // outrank values in the configuration.
        String defaultHost = getConnectionDefaultValue(conf, "db-hostname", "db.hostname");
        String defaultPort = getConnectionDefaultValue(conf, "db-port", "db.port");
        String defaultServiceName = getConnectionDefaultValue(conf, "db-servicename", "db.servicename");
        String defaultSid = getConnectionDefaultValue(conf, "db-sid", "db.sid");

        // SID is preselected only when a SID default exists and no service-name default does.
        // Example: service name null and SID xe gives 2; both set gives 1; neither gives 1.
        String defaultChoice = (defaultServiceName != null ? CHOICE_DB_SERVICE_NAME
                : (defaultSid != null ? CHOICE_DB_SID : CHOICE_DB_SERVICE_NAME));

        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        // Get database host name
        String host = DB_HOST_NAME_PROMPT.prompt(console, defaultHost);
        connInfoMap.add("db.hostname", host);

        // Get database port number
        String port = promptPortNumber(DB_PORT_PROMPT, defaultPort);
        // promptPortNumber keeps asking until the answer is a port in range.
        connInfoMap.add("db.port", port);

        // Get database service name or sid
        String choose = DB_SERVICENAME_OR_SID_PROMPT.prompt(console, defaultChoice);

        // Only one of db.servicename and db.sid is added, so the result never holds both.
        if (CHOICE_DB_SERVICE_NAME.equals(choose)) {

            // Get service name
            String serviceName = DB_SERVICE_NAME_PROMPT.prompt(console, defaultServiceName);
            connInfoMap.add("db.servicename", serviceName);
        } else {

            // Get sid
            String sid = DB_SID_PROMPT.prompt(console, defaultSid);
            connInfoMap.add("db.sid", sid);
        }

        return connInfoMap.build();
    }

    /**
     * The config default may be absent. With create true the returned map also carries
     * folder.status.
     */
    private Map<String, String> promptConfigLocation(boolean create) throws IOException {

        // Set config location
        String defaultConfig = getDefaultSettings().get("config");
        Map<String, String> configMap = promptFolder(CONFIG_LOCATION_PROMPT, defaultConfig, "config", create);

        return Immutables.maps().builder().add(configMap).build();
    }

    private Map<String, String> promptCustomUrlConn(Map<String, String> userConnTypeMap, Configuration conf)
            throws Exception {

        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        // Get custom url
        String defaultCustomUrl = getConnectionDefaultValue(conf, "db-custom-url", "db.customURL");
        // The custom URL is stored exactly as entered; no format check is applied.
        String customUrl = DB_CUSTOMURL_PROMPT.prompt(console, defaultCustomUrl);
        connInfoMap.add("db.customURL", customUrl);

        return connInfoMap.build();
    }

    /**
     * Maps the guessed default type to its option number, then returns the settings attached to
     * the chosen option, so choosing 2 yields db.connectionType=tns.
     */
    private Map<String, String> promptDbConnType(Configuration conf) throws IOException {

        String defaultConnType = getDefaultConnectionType(conf);
        String defaultChoice = null;
        if ("basic".equals(defaultConnType)) {
            defaultChoice = CHOICE_DB_CONN_BASIC;
        } else if ("tns".equals(defaultConnType)) {
            defaultChoice = CHOICE_DB_CONN_TNS;
        } else if ("customurl".equals(defaultConnType)) {
            defaultChoice = CHOICE_DB_CONN_CUSTOM_URL;
        } else {
            defaultChoice = CHOICE_DB_CONN_BASIC;
        }

        String value = DB_CONN_TYPE_PROMPT.prompt(console, defaultChoice);
        // getOptionSettings turns the chosen option into the key and value pair declared with it
        // in DB_CONN_TYPE_PROMPT.
        Map<String, String> dbConnTypeMap = DB_CONN_TYPE_PROMPT.getOptionSettings(value);

        return Immutables.maps().builder().add(dbConnTypeMap).build();
    }

    /**
     * Asks for the default pool or a named one; a db-pool or p default preselects the named
     * option. The result always has db-pool, set either to default or to a name that passed the
     * pattern.
     */
    private Map<String, String> promptDbPool() throws IOException {

        String defaultChoice = (getDefaultSettings().containsKey("db-pool")
                || getDefaultSettings().containsKey("p") ? CHOICE_SPECIFY_DB_POOL : null); // option value:
                                                                                          // 1 = Default
                                                                                          // pool, 2 =
                                                                                          // custom pool

        String value = CONFIG_DB_POOL_TYPE_PROMPT.prompt(console, defaultChoice);

        String dbPool = DEFAULT_POOL_FOLDER;
        if (CHOICE_SPECIFY_DB_POOL.equals(value)) {

            // get default pool name
            String defaultPoolName = getDefaultSettings().get("db-pool");
            // db-pool outranks p when both are given; p is consulted only if db-pool is absent or
            // empty.
            if (nullOrEmpty(defaultPoolName)) {
                defaultPoolName = getDefaultSettings().get("p");
            }

            // Names are groups of lowercase letters and digits joined by single hyphens:
            // sales-east and pool1 pass, while Sales, -pool, pool- and a--b fail.
            String regEx = "^[a-z0-9]+(-[a-z0-9]+)*$";

            // Check if default pool name is valid, if not, error and clear default pool
            // name.
            if (!nullOrEmpty(defaultPoolName) && !defaultPoolName.matches(regEx)) {
                console.println(
                        InstallCommandLineMessages.from("ERR_DB_POOL_NAME_INVALID", defaultPoolName));
                console.println(InstallCommandLineMessages.from("ERR_DB_POOL_INVALID"));
                // A preset that fails the pattern is dropped so it is not offered again as the
                // default answer.
                defaultPoolName = null;
            }
            // Get custom pool name from user.
            boolean valid = false;
            int tries = 0;
            // Allows up to MAX_TRIES_DB_POOL_NAME answers; the tenth invalid one throws
            // IOException instead of leaving the loop.
            while (!valid && tries < MAX_TRIES_DB_POOL_NAME) {
                dbPool = CONFIG_DB_POOL_PROMPT.prompt(console, defaultPoolName);
                valid = dbPool.matches(regEx);
                if (!valid) {
                    console.println(InstallCommandLineMessages.from("ERR_DB_POOL_INVALID"));
                    tries++;

                    // Quit prompt and throw exception if maximum tries reached.
                    if (tries >= MAX_TRIES_DB_POOL_NAME) {
                        throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
                    }
                }
            }
        }
        return Immutables.maps().builder().add("db-pool", dbPool).build();
    }

    /**
     * Asks for a folder until one is accepted or MAX_TRIES_FOLDER attempts fail, then throws
     * IOException. With createFolder true a missing folder is created by validateFolder and
     * folder.status records whether it existed beforehand; with false the folder must already
     * exist and no status is added. The result maps folderNameKey to the accepted path.
     */
    private Map<String, String> promptFolder(Prompt folderPrompt, String defaultValue, String folderNameKey,
            boolean createFolder) throws IOException {

        ImmutableMap.Builder<String, String> folderMap = Immutables.maps().builder();
        String folder = null;
        int tries = 0;
        boolean valid = false;
        while (!valid && tries < MAX_TRIES_FOLDER) {
            try {
                folder = folderPrompt.prompt(console, defaultValue);
                // The existence check runs before validateFolder, so the status reflects the
                // folder as it was before any creation.
                if (createFolder) {

                    // Verify whether folder exists in order to subsequently overwrite, otherwise
                    // record new folder
                    boolean exists = verifyFolderExists(folder, false);
                    if (exists) {
                        // Overwrite existing folder
                        folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
                    } else {
                        // Create new folder
                        folderMap.add(FOLDER_STATUS, FOLDER_NEW);
                    }

                    // validateFolder creates a missing folder and accepts it, but rejects an
                    // existing file or a directory that cannot be written.
                    valid = validateFolder(folder);
                } else {
                    // Here the folder must already exist; showMsg true prints the not-exist
                    // message.
                    valid = verifyFolderExists(folder, true);
                }
                // Invalid answers and exceptions both count toward MAX_TRIES_FOLDER.
                if (!valid) {
                    console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
                    tries++;
                }

            } catch (Exception e) {
                // Any exception from prompting or checking the folder is logged and counted like
                // an invalid answer.
                console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
                log.warning(e.getLocalizedMessage());
                tries++;

                // Quit prompt and throw exception if maximum tries reached.
                if (tries >= MAX_TRIES_FOLDER) {
                    throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
                }
            }
        }
        // Reached after MAX_TRIES_FOLDER plain invalid answers, because that path leaves the loop
        // without throwing.
        if (!valid) {
            throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
        }
        return folderMap.add(folderNameKey, folder).build();
    }

    /**
     * A db-only key in defaultSettings preselects option 2 whatever its value; the result holds
     * db-only as true for option 2 and false otherwise.
     */
    private Map<String, String> promptInstallationType() throws IOException {

        String defaultChoice = (getDefaultSettings().containsKey("db-only") ? CHOICE_DB_ONLY : null); // option value: 2 =
                                                                                                    // New or upgraded
                                                                                                    // schema only

        String value = INSTALLATION_PROMPT.prompt(console, defaultChoice);

        String dbOnlyValue = CHOICE_DB_ONLY.equals(value) ? "true" : "false";

        return Immutables.maps().builder().add("db-only", dbOnlyValue)
                .build();
    }

    /**
     * Option 1 asks for a folder and creates it if needed; any other answer returns an empty map,
     * so no log.folder key is set.
     */
    private Map<String, String> promptLogFolder() throws IOException {
        // get choice from user
        String value = LOG_PROMPT.prompt(console);

        if (CHOICE_SPECIFY_LOG_FOLDER.equals(value)) {

            // Prompt for log folder to use.
            String defaultLogFolder = getDefaultSettings().get("log-folder");
            if (nullOrEmpty(defaultLogFolder)) {
                // Proposes logs under the current working directory made absolute, so a working
                // directory of /opt/app proposes /opt/app/logs.
                defaultLogFolder = Paths.get(".", DEFAULT_LOG_FOLDER_NAME).normalize().toAbsolutePath()
                        .toString();
            }

            Map<String, String> logFolderMap = promptFolder(LOG_FOLDER_PROMPT, defaultLogFolder, "log.folder", true);

            // The returned map carries folder.status from promptFolder alongside log.folder.
            return Immutables.maps().builder().add(logFolderMap).build();
        }

        return Maps.empty();
    }

    /**
     * Repeats with no limit on tries until the answer parses as an integer from 1 to 65535, then
     * returns the text as typed. Example: 0 and 70000 print the range error, abc is logged as a
     * number format failure and asked again, and 1521 is accepted.
     */
    private String promptPortNumber(Prompt portPrompt, String defaultValue) throws IOException {
        String portValue = null;
        int portNumber;
        boolean valid = false;

        while (!valid) {
            portValue = portPrompt.prompt(console, defaultValue);
            try {
                portNumber = Integer.parseInt(portValue);
                if (portNumber <= 0 || portNumber > MAX_PORT_NUMBER) {
                    console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
                } else {
                    valid = true;
                }
            } catch (NumberFormatException e) {
                log.warning(e.getLocalizedMessage());
                console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
            }
        }
        return portValue;
    }

    /**
     * Asks which mode the pool should use: REST only with the gateway disabled, REST with a
     * proxied gateway, or a direct gateway. It reads the per-container gateway user info returned
     * with the schema parameters and adds gateway.info naming the containers whose gateway user
     * must be removed or configured. When the schema parameters set no installer action, it adds
     * remove.gateway, configure.gateway or none.
     */
    private Map<String, String> promptPlSqlGateway(Configuration conf, Map<String, String> schemaParams,
            String configLoc, String dbPool) throws IOException {

        boolean isPoolProxied = (conf != null && "proxied".equals(conf.get("plsql.gateway.mode")));
        boolean isPoolDirect = (conf != null && "direct".equals(conf.get("plsql.gateway.mode")));
        // No configuration or an unknown mode preselects REST only; proxied preselects 2 and
        // direct preselects 3.
        String defaultChoice = (conf == null ? CHOICE_ENABLE_REST
                : (isPoolProxied ? CHOICE_ENABLE_REST_GATEWAY
                        : (isPoolDirect ? CHOICE_ENABLE_GATEWAY : CHOICE_ENABLE_REST)));
        ImmutableMap.Builder<String, String> gatewayMap = Immutables.maps().builder();

        // An empty pool, as when no configuration folder was chosen, is shown and looked up as the
        // default pool.
        String dbPoolName = (nullOrEmpty(dbPool) ? DEFAULT_POOL_FOLDER : dbPool);

        // Get pool configure choice
        Prompt PROMPT_ENABLE_POOL = Prompt.builder()
                .headingInstruction(InstallCommandLineMessages.from("PROMPT_ENABLE_POOL_MODE", dbPoolName))
                .addOption(InstallCommandLineMessages.from("PROMPT_ENABLE_REST"), new String[] {})
                .addOption(InstallCommandLineMessages.from("PROMPT_ENABLE_REST_GATEWAY"), new String[] {})
                .addOption(InstallCommandLineMessages.from("PROMPT_ENABLE_GATEWAY"), new String[] {}).build();

        // The heading names the pool, which is why this prompt is built on each call instead of
        // held in a static field.
        String choice = PROMPT_ENABLE_POOL.prompt(console, defaultChoice);
        // View existing pl/sql gateway users
        String gatewayProxiedInfo = schemaParams.get("gateway.proxied.info");
        log.fine("promptPlSqlGateway, configLoc=" + configLoc + " dbPool=" + dbPoolName + " gatewayProxiedInfo="
                + gatewayProxiedInfo);
        // Maps each container to its current proxied gateway user as text, which may be the
        // literal null.
        Map<String, String> gatewayProxiedMap = getDbProxiedUserMap(gatewayProxiedInfo);
        String gatewayInfo = null;

        // determine per pool what needs to be run based on configuration and whether
        // installed
        if (CHOICE_ENABLE_REST.equals(choice)) {

            // REST only: every container that has a gateway user gets a remove entry.
            gatewayInfo = removeConfiguredGatewayUser(gatewayProxiedMap);

            // Set plsql gateway mode to disabled
            gatewayMap.add("plsql.gateway.mode", "disabled").add("gateway.info", gatewayInfo);

            // An installer value already set by the setup helper, such as skip, is left alone; the
            // gateway step adds its own only when that value is empty.
            if (nullOrEmpty(schemaParams.get("installer"))) {

                // Check if we have any gateway users to remove
                if (!nullOrEmpty(gatewayInfo)) {

                    // Remove specified gateway users
                    gatewayMap.add("installer", "remove.gateway");
                } else {

                    // perform nothing
                    gatewayMap.add("installer", "none");
                }
            }

        } else {

            // The APEX info uses the same container^user format as the proxied info.
            String gatewayApexInfo = schemaParams.get("gateway.apex.info"); // view existing APEX_PUBLIC_USERs
            log.fine("gatewayApexInfo=" + gatewayApexInfo);

            if (CHOICE_ENABLE_REST_GATEWAY.equals(choice)) {

                // A user recorded by an earlier migration for this pool is the first choice for
                // the default gateway user.
                String migrateProxiedGatewayUser = checkMigratedProxyUser(configLoc, dbPoolName);
                String defaultGatewayUser = getDefaultGatewayUser(gatewayApexInfo, gatewayProxiedMap,
                        migrateProxiedGatewayUser);

                // Prompt for gateway DBUser and Password
                String gatewayUser = GATEWAY_USER_PROMPT.prompt(console, defaultGatewayUser);

                // Lists the containers whose proxied user differs from the chosen user, to be
                // configured.
                gatewayInfo = checkConfiguredGatewayUser(gatewayProxiedMap, gatewayApexInfo, gatewayUser);

                if ("APEX_PUBLIC_USER".equalsIgnoreCase(gatewayUser)) {
                    gatewayMap.add("gateway.user", "APEX_PUBLIC_USER");
                } else {
                    gatewayMap.add("gateway.user", gatewayUser);
                }
                // Proxied mode keeps ORDS_PUBLIC_USER as both db.username and runtime.user while
                // gateway.user holds the chosen user.
                gatewayMap.add("gateway.user", gatewayUser)
                        .add("db.username", "ORDS_PUBLIC_USER")
                        .add("plsql.gateway.mode", "proxied")
                        .add("runtime.user", "ORDS_PUBLIC_USER")
                        .add("gateway.info", gatewayInfo);

                // As in the disabled branch, the action is added only when the schema parameters
                // set none.
                if (nullOrEmpty(schemaParams.get("installer"))) {
                    if (!nullOrEmpty(gatewayInfo)) {

                        // Configure Plsql gateway user
                        gatewayMap.add("installer", "configure.gateway");
                    } else {

                        // perform nothing
                        gatewayMap.add("installer", "none");
                    }
                }

            } else if (CHOICE_ENABLE_GATEWAY.equals(choice)) {

                // Direct mode prefers the configuration's db.username as the default gateway user.
                String defaultGatewayUser = null;
                if (conf != null) {
                    String dbUser = conf.get("db.username");
                    // Taken together the two tests exclude only an empty name and one equal to
                    // ORDS_PUBLIC_USER ignoring case, so ORDS_PUBLIC_USER2 is still offered.
                    if (!nullOrEmpty(dbUser) && (!"ORDS_PUBLIC_USER".equalsIgnoreCase(dbUser)
                            || !dbUser.toUpperCase().startsWith("ORDS_PUBLIC_USER"))) {
                        defaultGatewayUser = dbUser;
                    }
                }

                String migrateProxiedGatewayUser = null;
                // Only without a usable configured user do the migration record, APEX_PUBLIC_USER
                // and proxied-user fallbacks apply.
                if (defaultGatewayUser == null) {

                    migrateProxiedGatewayUser = checkMigratedProxyUser(configLoc, dbPoolName);

                    defaultGatewayUser = getDefaultGatewayUser(gatewayApexInfo, gatewayProxiedMap,
                            migrateProxiedGatewayUser);
                }

                // Prompt for gateway DBUser and Password
                String gatewayUser = GATEWAY_USER_PROMPT.prompt(console, defaultGatewayUser);
                // Get database password for the gateway user.
                Prompt gatewayPassword = Prompt.builder()
                        .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", gatewayUser), Prompt.Type.PASSWORD).build();
                String gatewayPwd = gatewayPassword.prompt(console);
                // The gateway password is kept only in its goingOut form with an '@' prefix, like
                // the other passwords.
                gatewayPwd = '@' + goingOut(gatewayPwd);
                // Add gateway user password
                gatewayMap.add("gateway.password", gatewayPwd);

                // Check if gateway user is set up
                gatewayInfo = removeConfiguredGatewayUser(gatewayProxiedMap);

                // db.username becomes the gateway user itself, and any proxied gateway users found
                // above are listed for removal.
                gatewayMap.add("gateway.user", gatewayUser)
                        .add("db.username", gatewayUser)
                        .add("plsql.gateway.mode", "direct")
                        .add("gateway.info", gatewayInfo);

                if (nullOrEmpty(schemaParams.get("installer"))) {
                    if (!nullOrEmpty(gatewayInfo)) {

                        // Remove Plsql gateway user
                        gatewayMap.add("installer", "remove.gateway");
                    } else {

                        // perform nothing
                        gatewayMap.add("installer", "none");
                    }
                }
            }
        }

        // In every branch gateway.info is present, possibly as an empty string when no container
        // needs a change.
        return gatewayMap.build();
    }

    /**
     * Reads the XML properties file that InstallMigrate names for this configuration folder and
     * returns the gateway user stored under the pool name. It returns null when there is no
     * folder, no such file or no entry for the pool.
     */
    private String checkMigratedProxyUser(String configLoc, String dbPool) throws IOException {
        if (configLoc == null) {
            return null;
        }

        File configureFile = InstallMigrate.getMigrateConfigureFile(Paths.get(configLoc));
        if (configureFile.exists()) {
            Properties gatewayProps = new SortedProperties();
            // The stream is closed by try-with-resources even if parsing the XML fails.
            try (InputStream in = Files.inputStream(configureFile)) {
                gatewayProps.loadFromXML(in);
            }

            if (gatewayProps.containsKey(dbPool)) {
                return gatewayProps.getProperty(dbPool);
            }
        }

        return null;
    }

    /**
     * Builds a |-separated list of configure entries, one for each container that still needs the
     * chosen gateway user. For APEX_PUBLIC_USER a container qualifies only if its proxied user is
     * not already APEX_PUBLIC_USER and the APEX info lists APEX_PUBLIC_USER for it. For any other
     * user a container qualifies when its proxied user differs ignoring case. Example: {CDB=null,
     * PDB1=USER_A} with USER_A gives CDB^configure.gateway^USER_A^proxied.
     */
    private String checkConfiguredGatewayUser(Map<String, String> gatewayProxiedMap, String gatewayApexInfo,
            String gatewayUser) {

        StringBuilder sb = new StringBuilder(50);

        if ("APEX_PUBLIC_USER".equals(gatewayUser)) {

            // check APEX_PUBLIC_USER exists for all service, pluggable and container dbs
            Map<String, String> apexPubUserMap = getDbApexPublicUserMap(gatewayApexInfo);
            for (String db : gatewayProxiedMap.keySet()) {

                // check to see if db is already configured for APEX_PUBLIC_USER. If not then get
                // ready to create it.
                String proxiedUser = gatewayProxiedMap.get(db);
                if (!"APEX_PUBLIC_USER".equals(proxiedUser)
                        && "APEX_PUBLIC_USER".equals(apexPubUserMap.get(db))) {

                    String gatewayDetails = formatConfigureTypeGatewayUser("configure.gateway", db,
                            "APEX_PUBLIC_USER");
                    // The separator goes only between entries, never before the first.
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(gatewayDetails);
                }
            }
        } else {

            // check gatewayUser exists for all service, pluggable and container dbs
            for (String db : gatewayProxiedMap.keySet()) {
                String proxiedUser = gatewayProxiedMap.get(db);
                if (!gatewayUser.equalsIgnoreCase(proxiedUser)) {

                    // Check if we have any gateway users to configure
                    String gatewayDetails = formatConfigureTypeGatewayUser("configure.gateway", db, gatewayUser);
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(gatewayDetails);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins container, action, user and the fixed word proxied with ^, so PDB1, remove.gateway and
     * USER_A give PDB1^remove.gateway^USER_A^proxied.
     */
    private String formatConfigureTypeGatewayUser(String configureType, String db, String gatewayUser) {
        String gatewayDetails = db + "^" + configureType + "^" + gatewayUser + "^" + "proxied";

        return gatewayDetails;
    }

    /**
     * Lists a remove entry for each container whose proxied user is not the literal null in any
     * case, and returns an empty string when there is none.
     */
    private String removeConfiguredGatewayUser(Map<String, String> gatewayProxiedMap) {

        StringBuilder sb = new StringBuilder(50);
        for (String db : gatewayProxiedMap.keySet()) {
            String proxiedUser = gatewayProxiedMap.get(db);
            if (!NULL_STR.equalsIgnoreCase(proxiedUser)) {

                // Check if we have any gateway users to remove
                String gatewayDetails = formatConfigureTypeGatewayUser("remove.gateway", db, proxiedUser);
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(gatewayDetails);
            }
        }
        return sb.toString();
    }

    /**
     * Picks the default gateway user by priority: the migration record, then APEX_PUBLIC_USER if
     * the APEX info mentions it, then the first container whose proxied user is not the literal
     * null in the map's iteration order. Returns null when none applies, leaving the prompt
     * without a default.
     */
    private String getDefaultGatewayUser(String gatewayApexInfo, Map<String, String> gatewayProxiedMap,
            String migrateProxiedUser) {

        // Check if schema is already set up (e.g. REST enable was run previously)
        // 1. path user by plsql gateway user
        if (!nullOrEmpty(migrateProxiedUser)) {
            return migrateProxiedUser;
        }

        // 2. path user by APEX_PUBLIC_USER
        if (!nullOrEmpty(gatewayApexInfo) && gatewayApexInfo.contains("APEX_PUBLIC_USER")) {
            // The check is a substring match over the whole info string, not a per-container
            // lookup.
            return "APEX_PUBLIC_USER";
        }

        // 3. pick first proxy user if not NULL
        String gatewayUser = null;
        for (String db : gatewayProxiedMap.keySet()) {
            String plsGatewayUser = gatewayProxiedMap.get(db);
            if (!NULL_STR.equals(plsGatewayUser)) {
                gatewayUser = plsGatewayUser;
                break;
            }
        }
        return gatewayUser;
    }

    /**
     * Both info strings share one format, so each wrapper delegates to the same parser.
     */
    private Map<String, String> getDbApexPublicUserMap(String gatewayApexInfo) {
        return getDbGatewayUserMap(gatewayApexInfo);
    }

    private Map<String, String> getDbProxiedUserMap(String gatewayProxiedInfo) {
        return getDbGatewayUserMap(gatewayProxiedInfo);
    }

    /**
     * Parses container^user pairs separated by |, keeping the first two fields of each entry.
     * Example: CDB^null|PDB1^USER_A gives {CDB=null, PDB1=USER_A} with null as text. Null or empty
     * input gives an empty map.
     */
    private Map<String, String> getDbGatewayUserMap(String dbGatewayUsrInfo) {

        ImmutableMap.Builder<String, String> dbGatewayUsrMap = Immutables.maps().builder();

        if (!nullOrEmpty(dbGatewayUsrInfo)) {

            // Both separators are regex metacharacters, so they are escaped for split.
            String conSeparator = "\\^";
            String conDelimiter = "\\|";

            String[] containerLst = dbGatewayUsrInfo.split(conDelimiter);
            for (String container : containerLst) {

                String[] info = container.split(conSeparator);
                String db = info[0];
                String gatewayUser = info[1];
                dbGatewayUsrMap.add(db, gatewayUser);
            }

            return dbGatewayUsrMap.build();
        }
        return Maps.empty();
    }

    /**
     * Asks only for the password; the user name is fixed as ORDS_PUBLIC_USER for both db.username
     * and user.name.public.
     */
    private Map<String, String> promptProxyUser() throws IOException {

        // prompt user for Oracle Rest Data user password (first time)
        String proxyUserPwd = PROXY_USER_PROMPT.prompt(console);
        proxyUserPwd = "@" + goingOut(proxyUserPwd);

        ImmutableMap.Builder<String, String> proxyUserMap = Immutables.maps().builder()
                .add("db.username", "ORDS_PUBLIC_USER")
                .add("user.name.public", "ORDS_PUBLIC_USER")
                .add("user.public.password", proxyUserPwd);
        proxyUserPwd = null;

        return proxyUserMap.build();

    }

    /**
     * Follows the same steps as promptAdminDbConnInfo but starts from the proxy-user credentials;
     * its unknown-type message is plain text rather than a formatted message.
     */
    private Map<String, String> promptProxyUserDbConnInfo(Configuration conf) throws Exception {

        // Prompt for proxy user details (credentials)
        Map<String, String> proxyUserMap = promptProxyUser();

        // Prompt for proxy user connection type
        Map<String, String> dbConnTypeMap = promptDbConnType(conf);

        ImmutableMap<String, String> proxyUserConnType = Immutables.maps().builder()
                .add(proxyUserMap)
                .add(dbConnTypeMap)
                .build();

        // Get database connection information from user
        String dbConnType = dbConnTypeMap.get("db.connectionType");
        if ("basic".equals(dbConnType)) {
            return promptBasicConn(proxyUserConnType, conf);
        } else if ("tns".equals(dbConnType)) {
            return promptTnsConn(proxyUserConnType, conf);
        } else if ("customurl".equals(dbConnType)) {
            return promptCustomUrlConn(proxyUserConnType, conf);
        }
        throw new IOException("ERROR: The database connection type is unknown, db.connectionType=" + dbConnType);
    }

    /**
     * Asks for the alias, then the directory; neither prompt has a built-in default, so the only
     * defaults are those from getConnectionDefaultValue.
     */
    private Map<String, String> promptTnsConn(Map<String, String> userConnTypeMap, Configuration conf)
            throws Exception {

        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        String defaultTnsAlias = getConnectionDefaultValue(conf, "db-tns-alias", "db.tnsAliasName");
        String defaultTnsDir = getConnectionDefaultValue(conf, "db-tns-dir", "db.tnsDirectory");

        // Get database TNS alias
        String tnsAlias = DB_TNS_ALIAS_PROMPT.prompt(console, defaultTnsAlias);

        // Get database TNS directory
        String tnsDir = DB_TNS_DIR_PROMPT.prompt(console, defaultTnsDir);

        connInfoMap.add("db.tnsAliasName", tnsAlias).add("db.tnsDirectory", tnsDir);

        return connInfoMap.build();
    }

    /**
     * Accepts an existing writable directory; rejects, with a message, an existing file or a
     * directory that cannot be written; and creates a missing folder and accepts it. Null or empty
     * input is rejected without a message.
     */
    private boolean validateFolder(String fldr) throws IOException {

        if (nullOrEmpty(fldr)) {
            return false;
        }

        Path folder = Paths.get(fldr);
        // Both checks are taken before any creation and are used only when the path already
        // exists.
        boolean isDirectory = Files.isDirectory(folder);
        boolean canWrite = java.nio.file.Files.isWritable(folder);

        // Create folder if it doesn't exist
        if (Files.exists(folder)) {

            // If folder, check whether write access is allowed.
            if (isDirectory && canWrite) {
                return true;
            } else if (!isDirectory) {
                console.println(
                        InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
            } else if (!canWrite) {
                console.println(
                        InstallCommandLineMessages.from("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
            }
            return false;
        }

        // The created folder is accepted without rechecking whether it can be written.
        Files.mkdirs(folder);

        console.println(InstallCommandLineMessages.from("INFO_FOLDER_CREATED", folder.toAbsolutePath()));

        return true;
    }

    /**
     * True only for an existing directory; showMsg controls the not-exist message, which
     * promptFolder turns off when it only probes before creating.
     */
    private boolean verifyFolderExists(String fldr, boolean showMsg) throws IOException {

        if (nullOrEmpty(fldr)) {
            return false;
        }

        Path folder = Paths.get(fldr);
        boolean isDirectory = Files.isDirectory(folder);

        if (Files.exists(folder) && isDirectory) {
            return true;
        }
        if (showMsg) {
            console.println(
                    InstallCommandLineMessages.from("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
        }
        return false;
    }

    /**
     * Fails fast with IOException when no console is given; log is not checked.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    // Set up Config Files Prompt Items

    private static final Prompt ADMIN_USER_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
            .instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
            .build();

    /**
     * Static prompts are built once when the class is initialised, so their text is read from
     * InstallCommandLineMessages at that time.
     */
    private static final Prompt CONFIG_DB_POOL_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_NAME"))
            .build();

    /**
     * Option 1 keeps the default pool; option 2 asks for a name.
     */
    private static final Prompt CONFIG_DB_POOL_TYPE_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_DEFAULT_DB_POOL"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_POOL"), new String[] {})
            .build();

    private static final Prompt CONFIG_LOCATION_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_CONFIG_LOCATION"))
            .build();

    /**
     * Each option carries the db.connectionType pair that getOptionSettings returns when it is
     * chosen.
     */
    private static final Prompt DB_CONN_TYPE_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_CONNECTION_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_BASIC"),
                    new String[] { "db.connectionType", "basic" })
            .addOption(InstallCommandLineMessages.from("OPTION_TNS"),
                    new String[] { "db.connectionType", "tns" })
            .addOption(InstallCommandLineMessages.from("OPTION_CUSTOM"),
                    new String[] { "db.connectionType", "customurl" })
            .build();

    private static final Prompt DB_CUSTOMURL_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_CUSTOM_URL"))
            .build();

    /**
     * This and the port, service name and SID prompts carry built-in defaults; the alias,
     * directory, URL and gateway user prompts do not.
     */
    private static final Prompt DB_HOST_NAME_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_HOSTNAME"))
            .defaultValue("localhost")
            .build();

    private static final Prompt DB_PORT_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_PORT"))
            .defaultValue("1521")
            .build();

    private static final Prompt DB_SERVICE_NAME_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_SERVICENAME"))
            .defaultValue("orcl")
            .build();

    private static final Prompt DB_SERVICENAME_OR_SID_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_SERVICENAME_SID"))
            .addOption(InstallCommandLineMessages.from("OPTION_SERVICENAME"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_SID"), new String[] {})
            .build();

    private static final Prompt DB_SID_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_SID"))
            .defaultValue("xe")
            .build();

    private static final Prompt DB_TNS_ALIAS_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TNS_ALIAS"))
            .build();

    private static final Prompt DB_TNS_DIR_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TNS_DIR"))
            .build();

    private static final Prompt GATEWAY_USER_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_GATEWAY_USER"))
            .build();

    /**
     * Option 1 uses a configuration folder and option 2 enters a connection directly, matching
     * CHOICE_SPECIFY_CONN.
     */
    private static final Prompt INSTALL_CONN_TYPE_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_INSTALL_CONN_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_DB_POOL_CONFIG"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_CONN"), new String[] {})
            .build();

    /**
     * Option 2 is the schema-only install that promptInstallationType maps to db-only=true.
     */
    private static final Prompt INSTALLATION_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_INSTALLATION_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_CONFIG_INSTALL_UPGRADE"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_INSTALL_UPGRADE_ONLY"), new String[] {})
            .build();

    private static final Prompt LOG_FOLDER_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_LOG_FOLDER"))
            .build();

    /**
     * Option 1 asks for a log folder; option 2 adds no log keys.
     */
    private static final Prompt LOG_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_OUTPUT_MESSAGES_HANDLING"))
            .addOption(InstallCommandLineMessages.from("OPTION_LOG_FOLDER"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_STDOUT"), new String[] {})
            .build();

    /**
     * Read as a password, and prompted with no default.
     */
    private static final Prompt PROXY_USER_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("INFO_PROXY_USER"))
            .instruction(InstallCommandLineMessages.from("PROMPT_PROXY_USER_PASSWORD"), Prompt.Type.PASSWORD)
            .build();

    private static final Prompt REPAIR_CONN_TYPE_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_REPAIR_CONN_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_DB_POOL_CONFIG"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_CONN"), new String[] {})
            .build();

    private static final Prompt UNINSTALL_CONN_TYPE_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_UNINSTALL_CONN_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_DB_POOL_CONFIG"), new String[] {})
            .addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_CONN"), new String[] {})
            .build();

    /**
     * Collects the optional defaults, settings and install type; build() substitutes empty maps
     * for unset maps but leaves installType as given.
     */
    public static class Builder {
        private final CommandConsole console;
        private final Log log;

        private Map<String, String> defaultSettings;
        private InstallType installType;
        private Map<String, ConfigurationSetting> settings;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        /**
         * Each call creates a new InstallPrompts over the builder's current values.
         */
        public InstallPrompts build() {

            if (defaultSettings == null) {
                defaultSettings = Maps.empty();
            }

            if (settings == null) {
                settings = Maps.empty();
            }

            return new InstallPrompts(console, log, defaultSettings, installType, settings);
        }

        /**
         * Stores the map as given; keys use option names such as db-pool and config.
         */
        public Builder defaultValues(Map<String, String> defaultSettings) {
            this.defaultSettings = defaultSettings;
            return this;
        }

        /**
         * Passed only to the legacy migration.
         */
        public Builder settings(Map<String, ConfigurationSetting> settings) {
            this.settings = settings;
            return this;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }
    }
}
