package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.jdbc.pools.local.LocalPoolSettings;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * LocalConfigSetup - used to update the local settings to reflect those set in the installer 
 */
public class LocalConfigSetup {
    
    /**
     * pool dependencies
     */
    private final LocalPoolConfigDependencies deps;
    
    /**
     * global pool configuration location
     */
    private final Path globalFolder;
    
    /**
     * pool configuration locator
     */
    private final LocalPoolLocator locator;
    
    /**
     * map of settings
     */
    private final Map<String, ConfigurationSetting> settings;
    
    /**
     * pool folder
     */
    private final Path poolFolder;
    
    /**
     * installation settings from command line options
     */
    private final Map<String, String> installSettings;
    
    /**
     * the info for config
     */
    private static final String CONFIG_INFO = "ords config info";
        
    /**
     * default pool name 
     */
    private final static String DEFAULT_POOL_FOLDER = "default";
    
    /**
     * global folder name
     */
    private final static String GLOBAL_FOLDER = "global";
    
    /**
     * Construct an install configuration object 
     * @param log             the logger
     * @param settings        collection of the settings
     * @param installSettings   install settings from the command line
     */
    public LocalConfigSetup( Log log, Map<String, ConfigurationSetting> settings, Map<String, String> installSettings ) 
            throws Exception {
        String configFldr = installSettings.get(InstallOptions.CONFIG);
        // config must be present; Paths.get throws NullPointerException on a null path string.
        Path configPath = Paths.get(configFldr);
        
        String dbPool = installSettings.get(InstallOptions.DB_POOL_OPTION);
        Wallets wallets = new Wallets(configPath, null);
        LocalConfiguration globalSettings = new LocalConfiguration(log, configPath);
         
        this.globalFolder = configPath.resolve(GLOBAL_FOLDER);
        this.deps = new LocalPoolConfigDependencies(log, globalSettings, configPath, wallets);
                
        // No db-pool, or the name "default", selects the default pool folder. Any other name
        // resolves under the pools folder, for example "sales" gives poolsFolder/sales.
        this.poolFolder = (dbPool == null || DEFAULT_POOL_FOLDER.equals(dbPool)) ? deps.defaultPoolFolder() : deps.poolsFolder().resolve(dbPool);
        this.locator = new LocalPoolLocator( deps.globalSettings(), deps.wallets(), null, this.poolFolder);
        this.settings = settings;
        this.installSettings = installSettings;
        deps.log().fine("LocalConfigSetup config path="+configPath.toString()+" globalFolder="+globalFolder.toString()+" poolFolder="+poolFolder.toString());
        
    }    
        
    /**
     * update the configuration 
     */
    public void updateConfiguration( ) throws Exception {
        // The order matters. Connection entries are removed and rewritten first, then db.username
        // and db.password, then the feature flags. updateAllSettings runs last and skips exactly
        // those names and plsql.gateway.mode, so the earlier, more specific writes are not
        // overwritten.
        updateConnectionSettings();
        updatePoolUserWalletSettings();
        updateFeatureSettings();
        updateAllSettings();
    }
    
    /**
     * update connection settings
     */
    public void updateConnectionSettings( ) throws Exception {
        String dbConnType = installSettings.get("db.connectionType");
        
        ImmutableList.Builder<String> connDeleteList = Immutables.lists().builder();
        Set<String> connSet = null;
        // A missing or empty db.connectionType leaves every connection setting untouched.
        if (!NullOrEmpty.nullOrEmpty(dbConnType))  {
            // get the connection settings that are being setup and check if there are any others to delete
            switch( dbConnType )
            {
                case "basic":
                    connSet = BASIC_CONN_SETTINGS;
                    connDeleteList.add(TNS_CONN_SETTINGS);
                    connDeleteList.add(CUSTOM_URL_CONN_SETTINGS);
                    // Service name wins over SID. If both are given, db.sid is deleted. If neither
                    // is given, neither is deleted.
                    if (!NullOrEmpty.nullOrEmpty(installSettings.get("db.servicename"))) {
                        connDeleteList.add("db.sid");
                    } else if (!NullOrEmpty.nullOrEmpty(installSettings.get("db.sid"))) {
                        connDeleteList.add("db.servicename");
                    }
                    break;
                case "tns":
                    connSet = TNS_CONN_SETTINGS;
                    connDeleteList.add(BASIC_CONN_SETTINGS);
                    connDeleteList.add(CUSTOM_URL_CONN_SETTINGS);
                    break;
                case "customurl":
                    connSet = CUSTOM_URL_CONN_SETTINGS;
                    connDeleteList.add(BASIC_CONN_SETTINGS);
                    connDeleteList.add(TNS_CONN_SETTINGS);
                    break;
                // An unknown type only warns. connSet stays null, so nothing is removed or
                // written.
                default:
                    deps.log().warning("Unknown connection type. "+"db.connectionType"+"="+dbConnType);
                    break;
            }
        } 
        
        // if there is a connection set, then update 
        if (connSet != null) {
            // Stale entries of the other connection kinds are removed before the chosen kind is
            // written.
            removeSettings(connDeleteList.build());
            LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build(); 
            localPool.updateSetting("db.connectionType", installSettings.get("db.connectionType"), false);
            for (String name : connSet) {
                // Only keys present in installSettings are written; absent ones keep their stored
                // value.
                if (installSettings.containsKey(name)) {
                    String value = installSettings.get(name);
                    localPool.updateSetting(name, value, false);
                }
            }
        }
    }
    
    /**
     * update the feature settings
     */
    private void updateFeatureSettings( ) throws Exception{
        // each value is the one passed on the install, if it is set, otherwise the existing value
        
        String sdwValue = getExistingValue("feature.sdw");
        String dbApiValue = getExistingValue("database.api.enabled");
        String restEnabledValue = getExistingValue("restEnabledSql.active");
        boolean valid = true;
        
        // Comparisons are exact: only "true" and "false" count, so "TRUE" passes unchecked. When
        // SDW is "true", a "false" for either dependent skips the whole write, including
        // feature.sdw itself; only the warnings are left.
        if (!NullOrEmpty.nullOrEmpty(sdwValue) && "true".equals(sdwValue)) {
            // database api cannot be disabled since it is required for Database Actions
            if (!NullOrEmpty.nullOrEmpty(dbApiValue) && "false".equals(dbApiValue)) {
                deps.log().warning("Cannot disable Database API feature because Database Actions requires this feature to be enabled");
                valid = false;
            } 
            // restful sql cannot be disabled since it is required for Database Actions
            if (!NullOrEmpty.nullOrEmpty(restEnabledValue) && "false".equals(restEnabledValue)) {
                deps.log().warning("Cannot disable REST-Enabled SQL feature because Database Actions requires this feature to be enabled");
                valid = false;
            } 
        }
        
        if (valid) {
            LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build(); 
            // Values that were not passed on the command line are written back as read. When
            // neither source has a value, the setting is left unset.
            if (sdwValue != null) {
                localPool.updateSetting("feature.sdw", sdwValue, false);
            }
            if (dbApiValue != null) {
                localPool.updateSetting("database.api.enabled", dbApiValue, false);
            }
            if (restEnabledValue != null) {
                localPool.updateSetting("restEnabledSql.active", restEnabledValue, false);
            }
        }
    }
    
    /**
     * get the current value for the given setting
     * @param name setting
     * @return String the value
     */
    private String getExistingValue( String name ) {
        // A non-empty install value wins. A missing or empty one falls back to the value the
        // locator reads for this pool, which may be null.
        String existingVal = !NullOrEmpty.nullOrEmpty(installSettings.get(name)) ? installSettings.get(name) : locator.conf().get(name);
        return existingVal;
    }
    
    /**
     * update all the setup settings
     */
    private void updateAllSettings( ) throws Exception {
        // loop through and set all the settings that are specific to the pool
        if (installSettings.size() > 0 ) {
            LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build(); 
            String value;
            for (String settingName : installSettings.keySet() ) {
                // skip over settings already processed
                if (!CONN_SETTINGS.contains(settingName) &&
                        !FEATURE_SETTINGS.contains(settingName) &&
                        !"plsql.gateway.mode".equals(settingName) ) {
                    value = installSettings.get(settingName);
                    // Names missing from the settings map are dropped without a warning, so
                    // install-only keys are written only if the map defines them.
                    if (  settings.containsKey(settingName) ) {
                        ConfigurationSetting setting = settings.get(settingName);
                        // Secure settings go through updateSecret; all others are stored as plain
                        // values.
                        boolean isSecret = setting != null ? setting.isSecure() : false;
                        if (isSecret) {
                            localPool.updateSecret(settingName, value);  
                        } else {
                            localPool.updateSetting(settingName, value, false);
                        }
                    } 
                }
            }
        }
    }

    /**
     * updates the settings for pool user and the configured wallet
     */
    private void updatePoolUserWalletSettings() throws Exception {
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build();
        String gatewayUser = installSettings.get("gateway.user");
        // Direct mode needs both a gateway.user and mode "direct". Mode "direct" without a user
        // falls into the else branch and writes no mode.
        boolean directGateway = gatewayUser != null && "direct".equals(installSettings.get("plsql.gateway.mode"));
        // update direct: 
        //   - update db.username with the gateway user
        //   - db.password with the gateway user password, so the rest and direct gateway access the same user
        if (directGateway) {   
            localPool.updateSetting("db.username",installSettings.get("gateway.user"), false);
            localPool.updateSetting("plsql.gateway.mode","direct", false);
            // db.password takes the gateway.password value, so REST and the direct gateway log in
            // as the same user.
            updateWallet("gateway.password", "db.password");
        } else {
            // for a cdb install or upgrade the gateway mode is taken from the gateway info
            String installType = installSettings.get("installer");
            // For CDB install or upgrade the mode comes from substrings of gateway.info, tested as
            // proxied, disabled, direct, and the first match wins. For example, info containing
            // both "proxied" and "direct" sets proxied. No match leaves the stored mode alone.
            if ("cdb.install".equals(installType) || "cdb.upgrade".equals(installType)) {
                String gatewayInfo = installSettings.get("gateway.info");
                if (!NullOrEmpty.nullOrEmpty(gatewayInfo)) {
                    if (gatewayInfo.contains("proxied")) {
                        localPool.updateSetting("plsql.gateway.mode","proxied", false);
                    } else if (gatewayInfo.contains("disabled")) {
                        localPool.updateSetting("plsql.gateway.mode","disabled", false);
                    } else if (gatewayInfo.contains("direct")) {
                        localPool.updateSetting("plsql.gateway.mode","direct", false);
                    } 
                }
            } else {
                // "disabled" removes the stored mode instead of writing it. Any other value leaves
                // it untouched.
                if ("disabled".equals(installSettings.get("plsql.gateway.mode"))) {
                    removeSetting("plsql.gateway.mode");
                } else if ("proxied".equals(installSettings.get("plsql.gateway.mode"))) {
                    localPool.updateSetting("plsql.gateway.mode","proxied", false);
                }
            }
            
            // set the user/password for the rest access, leave the gateway.user
            if (installSettings.containsKey("user.public.password")) {
                // db.username comes from installSettings' own db.username entry and is written
                // even when that entry is null.
                updateSetting("db.username");
                updateWallet("user.public.password", "db.password");
            }
        }
        
    }
    
    /**
     * updates the given wallet name to use the supplied name 
     * @param name  name of the setting to be updated
     */
    public void updateWallet( String name ) throws Exception {
        // The same key serves as both source and target.
        updateWallet( name, name);
    }
    
    /**
     * updates the given wallet to the name with the setting name
     * @param name  name of the setting to be updated
     * @param settingName name of the setting
     */
    public void updateWallet( String name, String settingName ) throws Exception {
  
        // A missing or empty source value writes nothing and keeps the stored secret.
        if (NullOrEmpty.nullOrEmpty(installSettings.get(name))){
            return;
        }
        // db.password takes the value of the given name, other settings use their own value
        boolean isDatabasePassword = "db.password".equals(settingName);
        // For a db.password target the secret is read from the key given as name. For any other
        // target it is read from settingName's own key, so name then only serves as the presence
        // check.
        String encryptedPassword = isDatabasePassword ? installSettings.get(name) : installSettings.get(settingName);
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build();
        localPool.updateSecret(settingName, encryptedPassword);
        encryptedPassword = null;
    }
    
    /**
     * update the settings based on the value in the install settings
     * @param name name of the setting 
     */
    public void updateSetting( String name ) throws Exception {
        // An absent name writes null.
        String value = installSettings.get(name);
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build(); 
        localPool.updateSetting(name, value,false);
    }
    
    /**
     * updates the global settings in the local pool 
     * @param legacyName  name of the setting to look for in the installSettings
     * @param name        name of the setting to replace with in the installSettings
     */
    public void updateStandaloneGlobalSetting( String legacyName, String name ) throws IOException {
        String value = installSettings.get(legacyName);
        ConfigurationSetting setting = settings.get(name);
        // An unknown setting only logs a warning; the write below still happens.
        if ( setting == null ) {
            deps.log().warning( InstallCommandLineMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, CONFIG_INFO).toString());
        }
        String existingVal = deps.globalSettings().get(legacyName);
        // A missing legacyName entry makes value null, and this equals call then throws
        // NullPointerException. The comparison reads the global value under legacyName but the
        // write goes under name.
        if (!value.equals(existingVal)) {
            deps.set(name, value);
            deps.log().info( InstallCommandLineMessages.format( "LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value ));
        }
    }
    
    /**
     * updates the global setting
     * @param name name of the setting
     * @throws IOException
     */
    public void updateGlobalSetting( String name ) throws IOException {
        String value = installSettings.get(name);
        ConfigurationSetting setting = settings.get(name);
        if ( setting == null ) {
            deps.log().warning( InstallCommandLineMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, CONFIG_INFO).toString());
        }
        String existingVal = deps.globalSettings().get(name);
        // A missing install value makes value null, and this equals call throws
        // NullPointerException.
        if (!value.equals(existingVal)) {
            deps.set(name, value);
            deps.log().info( InstallCommandLineMessages.format( "LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value ));
        }
    }
    
    /**
     * remove settings
     * @param deleteList list of settings to be deleted
     */
    private void removeSettings( List<String> deleteList ) throws IOException {
        for (String name : deleteList) {
            removeSetting(name);
        }
    }
    
    /**
     * remove the given setting by checking the pool setting first and then the global setting
     * @param name name of the setting 
     */
    private void removeSetting( String name ) throws IOException {
        ConfigurationSetting setting = settings.get(name);
        // Names missing from the settings map are treated as pool-level and removed through the
        // locator.
        boolean isPoolSpecific = (setting == null || !setting.isGlobal());
        if (isPoolSpecific) {
            String existingVal = locator.conf().get(name);
            // Nothing is removed or logged when no value is stored.
            if (existingVal != null) {
                locator.remove(name); 
                deps.log().info(InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_DELETE_MESSAGE", name, locator.name()));
            }
        } else {
            String existingVal = deps.globalSettings().get(name);
            if (existingVal != null) {
                deps.remove(name);
                deps.log().info( InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE", name));
            } 
        }
    }
    
    /**
     * Basic database settings
     */
    public final static Set<String> BASIC_CONN_SETTINGS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            "db.hostname",
                            "db.port",
                            "db.servicename",
                            "db.sid")).build();

    /**
     * Custom URL settings
     */
    public final static Set<String> CUSTOM_URL_CONN_SETTINGS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            "db.customURL")).build();
    /**
     * TNS settings
     */
    public final static Set<String> TNS_CONN_SETTINGS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            "db.tnsAliasName",
                            "db.tnsDirectory")).build();

    /**
     * The possible connection settings
     */
    private final static Set<String> CONN_SETTINGS = Immutables.<String>sets().builder()
            .add(BASIC_CONN_SETTINGS)
            .add(TNS_CONN_SETTINGS)
            .add(CUSTOM_URL_CONN_SETTINGS)
            .add("db.connectionType")
            .add("db.username")
            .add("db.password")
            .build();
    
    /**
     * Feature settings that need special handling
     */
    private final static Set<String> FEATURE_SETTINGS = Immutables.<String>sets().builder()
            .add("feature.sdw")
            .add("database.api.enabled")
            .add("restEnabledSql.active")
            .build();
        
    /**
     * internal settings
     */
    public final static Set<String> INTERNAL_SETTINGS = Immutables.<String>sets().builder()
            .add("rest.services.apex.add")
            .add("rest.services.ords.add")
            .add("plsql.gateway.add")
            .add("user.apex.public.password")
            .add("apex.release")
            .add("cdb.common.schema")
            .add("cdb.install")
            .add("cdb.root")
            .add("config.dir")
            .add("config.status")
            .add("conn.factory.type")
            .add("containers.info")
            .add("container.schema.tablespaces")
            .add("db.url") 
            .add("db.version")
            .add("file.default.parameter")
            .add("exclude.user.public")
            .add("gateway.password")
            .add("gateway.user") 
            .add("log.folder")
            .add("installer")
            .add("install.params")
            .add("file.parameter")
            .add("install.type")
            .add("migrate.apex.rest")
            .add("ords.admin.password")
            .add("ords.admin.username")
            .add("ords.sqldev.password")
            .add("ords.sqldev.username")
            .add("file.creator")
            .add("pdb.disable.lockdown")
            .add("pdb.exclude")
            .add("pdb.open.asneeded")
            .add("pdb.open.readwrite")
            .add("pdb.skip.closed")
            .add("pdb.skip.readonly")
            .add("product.abbreviation")
            .add("product.name")
            .add("product.version")
            .add("reset.passwords")
            .add("schema.name")
            .add("schema.only")
            .add("ords.schema.password")
            .add("schema.tablespace.default")
            .add("schema.tablespace.temp")
            .add("schema.version")
            .add("security.generate.token.enabled")
            .add("service.type")
            .add("sqldev")
            .add("standalone.mode")
            .add("standalone.skip.static.resources")
            .add("sys.password")
            .add("sys.user") 
            .add("user.apex.listener.password")
            .add("user.apex.restpublic.password")
            .add("bequeath.connect")
            .add("user.public.password")
            .add("user.name.apex.listener")
            .add("user.name.metadata")
            .add("user.name.public")
            .add("user.name.apex.restpublic")
            .add("user.tablespace.default")
            .add("user.tablespace.temp")
            .add("use.oraclescript.param")
            .add("conf.use.wallet")
            .build();
}
