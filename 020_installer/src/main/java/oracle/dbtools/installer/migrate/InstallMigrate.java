/*
 * Moves a legacy configuration folder into the current layout. It finds the legacy folder, either
 * the given config path or its subfolder named by the product abbreviation, and loads
 * defaults.xml, the pool XML files under conf and standalone/standalone.properties. Each group is
 * written through LocalConfigSetup into a timestamped sibling temp folder, and the credentials and
 * mapping files are copied into that folder's global subfolder. Finally the legacy folder is moved
 * to a backup name and the temp folder takes its place. Public-user pools must be migrated before
 * gateway pools, because the first pass marks gateway pools proxied and the second pass reads that
 * mark.
 */
package oracle.dbtools.installer.migrate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.ObsoleteSettings;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.LocalConfigSetup;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.standalone.StandaloneSettings;

/**
 * Instances come only from builder(Log), because the constructor is private and the Builder
 * constructor is package-private.
 */
public class InstallMigrate {
	
	// -- Constants --
	private static final String APEX = "apex";
	/**
	 * File name, without extension, copied from the legacy root into the new global folder when it
	 * exists.
	 */
	private static final String CREDENTIALS_FILE = "credentials";
	private static final String LOCAL_DEFAULT_POOL = "default";
	
	private static final String LEGACY_DEFAULTS_FILE = "defaults.xml";
	private static final String LEGACY_POOLS_FOLDER = "conf";
	/**
	 * A file path relative to the legacy root, not a folder, despite the name.
	 */
	private static final String LEGACY_STANDALONE_FOLDER = "standalone/standalone.properties";
	private static final String LEGACY_DEFAULT_CONTEXT = Version.INSTANCE.getProductAbbreviation();
	/**
	 * The backup name for the moved legacy folder; renameLegacyFolder appends 1, 2, … while the
	 * name is taken.
	 */
	private static final String LEGACY_NEW_FOLDER_NAME = "ords_legacy_bak";
	/**
	 * Relative to the new config root; holds pool name to gateway user pairs for proxied gateway
	 * pools, stored as XML properties.
	 */
	private static final String LOCAL_CONFIGURE_FILE = "migrate/configure_plsql_gateway.xml";
	private static final String LOCAL_GLOBAL_FOLDER = "global";
	/**
	 * Gets an underscore and a timestamp appended so each run uses its own sibling folder.
	 */
	private static final String LOCAL_TEMP_FOLDER = "ords_local_temp";
	private static final String ROLE_MAPPING_FILE = "role-mapping.xml";
	/**
	 * The two crypto password settings go to the wallet through updateWallet instead of being
	 * written as plain global settings.
	 */
	private static final String SEC_CRYPTO_ENC_PASSWORD = "security.crypto.enc.password";
	private static final String SEC_CRYPTO_MAC_PASSWORD = "security.crypto.mac.password";
	private static final String URL_MAPPING_FILE = "url-mapping.xml";
	/**
	 * The request validation value that makes security.requestValidationFunction be dropped during
	 * migration.
	 */
	private static final String WWV_FLOW_EPG_INCLUDE_MOD = "wwv_flow_epg_include_modules.authorize";
	private static final String XML_FILE_EXT = ".xml";
	
	
	/**
	 * Keys that checkSettingsDefaultValue keeps even when their value equals the setting's
	 * default.
	 */
	private static final Set<String> CONNECTION_SETTINGS = Immutables.sets().builder()
		.add(LocalConfigSetup.BASIC_CONN_SETTINGS)
		.add(LocalConfigSetup.CUSTOM_URL_CONN_SETTINGS)
		.add(LocalConfigSetup.TNS_CONN_SETTINGS)
		.add("db.connectionType")
		.build();
	
	/**
	 * Keys added only to tell LocalConfigSetup where to write, the config path and the pool name;
	 * they are never written as settings themselves.
	 */
	private static final Set<String> INSTALL_OPTIONS = Immutables.sets().builder()
		.add("config")
		.add("db-pool")
		.build();
	
	/**
	 * Legacy values that createGlobalSettings skips when they match exactly, e.g. jdbc.MinLimit=1
	 * is not written, but jdbc.MinLimit=2 is.
	 */
	private static final Map<String, String> DEFAULTED_SETTINGS = Immutables.maps().builder()
		.add("debug.debugger","false")
		.add("log.logging"
				,"false")
		.add("error.keepErrorMessages", "false")
		.add("jdbc.MinLimit", "1")
		.add("jdbc.statementTimeout", "900")
		.add("security.disableDefaultExclusionList", "false")
		.build();
	
	/**
	 * Key to rejected value; supportSetting drops the key when its value is empty or matches this
	 * value ignoring case.
	 */
	private static final Map<String, String> UNSUPPORTED_SETTINGS = Immutables.maps().builder()
		.add("security.requestValidationFunction", WWV_FLOW_EPG_INCLUDE_MOD)
		.build();
	// -- Instance Properties --
	private final Path config;
	private final String dbPoolOption;
	private final Log log;
	/**
	 * Known settings by name: checkSettingsDefaultValue reads their default values, and every
	 * LocalConfigSetup gets the whole map.
	 */
	private final Map<String, ConfigurationSetting> settings;
	
	public static class Builder {
		private Path config;
		private String dbPool;
		private Map<String, ConfigurationSetting> settings;
		private final Log log;
		
		Builder(Log log) {
			this.log = log;
		}
		
		/**
		 * Fields not set stay null; migrateLegacyConfigurations resolves paths against config, so
		 * config has to be set before it runs.
		 */
		public InstallMigrate build() {
			return new InstallMigrate(log, config, dbPool, settings);
		}
		
		public Builder config(Path conf) {
			if (conf == null)
				throw new IllegalArgumentException("The config path cannot be null.");
			
			// Stored absolute so that getParent in createLocalTempFolder and renameLegacyFolder
			// finds a real parent even for a relative input such as "ords".
			config = conf.toAbsolutePath();
			return this;
		}	
		
		public Builder dbPoolOption(String dbPool) {
			if (dbPool == null)
				throw new IllegalArgumentException("The dbPool cannot be null.");

			this.dbPool = dbPool;
			return this;
		}

		/**
		 * Unlike the other setters this accepts null without a check.
		 */
		public Builder using(Map<String, ConfigurationSetting> settings) {
			this.settings = settings;
			return this;
		}
	}
	
	private InstallMigrate(Log log, Path config, String dbPoolOption, Map<String, ConfigurationSetting> settings) {
		this.log = log;
		this.dbPoolOption = dbPoolOption;
		this.config = config;
		this.settings = settings;
	}
	
	/**
	 * Returns a map holding only config, set to the legacy path, which after the two moves holds
	 * the migrated configuration. A missing defaults.xml or standalone file raises
	 * NoSuchFileException after the temp folder is created and before any move.
	 */
	public Map<String, String> migrateLegacyConfigurations( ) throws Exception {
		final Path legacyPath = getLegacyPath();
		log.info(InstallCommandLineMessages.format("INFO_MIGRATE_CONFIG", legacyPath.toString()));
		// Created next to the legacy folder so that the final move stays within the same parent.
		final Path localTmpPath = createLocalTempFolder(legacyPath);
		
		Map<String, String> legacyDefaults = loadSettings(legacyDefaultsPath(legacyPath));
		Map<String, PoolConfiguration> legacyPools = getLegacyPools(legacyPath, legacyDefaults);
		Map<String, String> legacyStandalone = loadSettings(legacyStandalonePath(legacyPath));
		
		// Migrate Defaults settings
		printSettings(legacyDefaults, LEGACY_DEFAULTS_FILE);
		// Globals go first; the order of the two pool passes after it matters, since the
		// public-user pass sets gatewayMode on the gateway pools.
		migrateGlobals(localTmpPath, legacyDefaults);
		migratePublicUserPools(localTmpPath, legacyDefaults, legacyPools);
		migratePlSqlGatewayPools(localTmpPath, legacyDefaults, legacyPools);
		migrateStandalone(localTmpPath, legacyStandalone);
		
		// Get older configuration location - global folder files credentials role-mapping url-mapping
		copyToGlobalFolder(legacyPath, localTmpPath, CREDENTIALS_FILE);	
		copyToGlobalFolder(legacyPath, localTmpPath, ROLE_MAPPING_FILE);	
		copyToGlobalFolder(legacyPath, localTmpPath, URL_MAPPING_FILE);	
		
		// The legacy folder is moved away first so that its path is free for the temp folder to
		// take.
		renameLegacyFolder(legacyPath);
		renameLocalTempFolder(localTmpPath, legacyPath);
		
		return Immutables.maps().builder().add("config", legacyPath.toString()).build();
	}
	
	/**
	 * Fails when the legacy path has no parent, e.g. a filesystem root, since the temp folder must
	 * be its sibling.
	 */
	private Path createLocalTempFolder(Path legacyPath) throws IOException {

		Path legacy = legacyPath;
		Path parent = legacy.getParent();
		
		if (parent == null)
			throw new IOException(InstallCommandLineMessages.format("ERR_MIGRATE_LEGACY", legacy.toString()));
				
		String uniqueName = uniqueNameDateTime(LOCAL_TEMP_FOLDER);
		Path localFolder = parent.resolve(uniqueName);

		return createFolder(localFolder);
	}
		
	/**
	 * The global folder is created on first need, so it exists only when at least one of the three
	 * files was found.
	 */
	private void copyToGlobalFolder(Path legacyPath,Path localTmpPath,String fileName ) throws IOException {
		
		Path source = legacyPath.resolve(fileName);
		if (Files.exists(source)) {
			Path globalPath = getGlobalFolder(localTmpPath);
			Files.copy(globalPath, source);
			
			log.fine("Copied file " + source.toString() + " to " + globalPath.toString());
		}
	}
	
	private Path getGlobalFolder(Path path) throws IOException{
		Path globalPath = path.resolve(LOCAL_GLOBAL_FOLDER);
		
		if (Files.exists(globalPath))
			return globalPath;
		else
			return createFolder(globalPath);
	}
	
	/**
	 * Tries the config path itself, then its product-abbreviation subfolder, and throws
	 * InstallerException when neither is a legacy configuration.
	 */
	private Path getLegacyPath() {
		Path configFolder = config;
		if (LegacyConfiguration.isConfigured(configFolder)) 
			return configFolder;
		
		Path folder = configFolder.resolve(LEGACY_DEFAULT_CONTEXT);
		if (LegacyConfiguration.isConfigured(folder)) 
			return folder;
		
		throw new InstallerException("The config path provided is not a legacy configuration");
	}
	
	/**
	 * Lists *.xml files in conf and keys them by file name with extension, e.g. apex.xml. Only
	 * ORDS_PUBLIC_USER and PLSQL pools are kept; APEX listener and REST pools are logged as
	 * unsupported and other types draw a warning. An IOException while listing is logged, and the
	 * pools read so far are returned.
	 */
	private Map<String, PoolConfiguration> getLegacyPools(Path legacyPath,
			Map<String, String> defaults){
		ImmutableMap.Builder<String, PoolConfiguration> pools = Immutables.maps().builder();
		Path poolFolder = legacyPoolPath(legacyPath);
		
		log.fine("getLegacyPools, poolFolder=" + poolFolder.toString() + " legacyPath=" + legacyPath.toString());
		if (poolFolder != null && Files.exists(poolFolder)) {
			try ( DirectoryStream<Path> poolFiles = java.nio.file.Files.newDirectoryStream(poolFolder, "*" + XML_FILE_EXT)) {
			    for (final Path poolFile : poolFiles) {
			    	String name = poolFile.getFileName().toString();
			    	PoolType poolType = PoolType.poolType(name); 
			    	if (poolType == PoolType.ORDS_PUBLIC_USER || poolType == PoolType.PLSQL) { 
			    		log.fine("Loading pool file " + poolFile.toAbsolutePath().toString() 
			    			+ ". poolType=" + poolType.toString() + " baseName=" + PoolType.basePoolName(name));
				    	Map<String, String> poolSettings = loadSettings(poolFile);	
				    	// Each pool gets its password from its own file or from defaults, so later
				    	// passes can fill db.password when the pool file lacks it.
				    	String secret = secretSetting(defaults, poolSettings);
				    	printSettings(poolSettings, name);
				    	PoolConfiguration poolConfig = new PoolConfiguration(name, poolType, poolSettings, secret);
				    	pools.add(name, poolConfig);	
			    	} else if (poolType == PoolType.APEX_LISTENER 
			    			|| poolType == PoolType.APEX_REST_PUBLIC_USER) {
			    		log.fine(InstallCommandLineMessages.format("INFO_MIGRATE_APEX_UNSUPPORTED_REST", 
			    				poolFile.toAbsolutePath().toString()));
			    	} else { 
			    		log.warning(InstallCommandLineMessages.format("INFO_MIGRATE_UNKNOWN_POOL", 
			    				poolFile.toAbsolutePath().toString(), poolType.toString()));
			    	}
			    }
			} catch (IOException e) {
			    log.warning(e);
			}
		}
		return pools.build();
	}
	
	/**
	 * A non-empty pool password wins, then a non-empty defaults password, otherwise null; e.g. an
	 * empty pool value and defaults "x" yield "x".
	 */
	private String secretSetting(Map<String, String> defaults, Map<String, String> poolSettings) {
		if (!NullOrEmpty.nullOrEmpty(poolSettings.get("db.password"))) {
			return poolSettings.get("db.password");
		} else if (!NullOrEmpty.nullOrEmpty(defaults.get("db.password"))) {
			return defaults.get("db.password");
		} else
			return null;
	}
	
	/**
	 * Picks the first free name: if ords_legacy_bak and ords_legacy_bak1 both exist, the folder
	 * moves to ords_legacy_bak2.
	 */
	private void renameLegacyFolder(Path legacyPath) throws IOException {
		Path parent = legacyPath.getParent();
		Path targetFolder = parent.resolve(LEGACY_NEW_FOLDER_NAME);
		String legacyFileName;
		
		int num = 1;
		while (Files.exists(targetFolder))
		{
			legacyFileName = LEGACY_NEW_FOLDER_NAME + String.valueOf(num++);
			targetFolder = parent.resolve(legacyFileName);
		}
		
		java.nio.file.Files.move(legacyPath, targetFolder);
	}

	private void renameLocalTempFolder(Path localTmpPath, Path legacyPath) throws IOException {
		java.nio.file.Files.move(localTmpPath, legacyPath);
	}
	
	/**
	 * Checks the outcome after mkdirs and gives separate errors for "not a directory" and "not
	 * writable".
	 */
	private Path createFolder(Path folder) throws IOException {
		Files.mkdirs(folder);
		
		boolean isDirectory = Files.exists(folder) && Files.isDirectory(folder);
		boolean canWrite = java.nio.file.Files.isWritable(folder);
				
		if (isDirectory && canWrite) {
			log.fine(InstallCommandLineMessages.format("INFO_FOLDER_CREATED", folder.toString()));
			return folder;
		} else if (!isDirectory)
			throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_CREATE", folder.toString()));
		else
			throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", folder.toString()));
		
	}
	
	/**
	 * Runs the defaults through two filters, obsolete or unsupported keys first and then values
	 * equal to the setting defaults. It adds the target config path and writes the result as
	 * global settings.
	 */
	private void migrateGlobals(Path localPath, Map<String, String> defaults) throws Exception {
	
		log.fine("Migrating defaults to " + localPath.toString());
		ImmutableMap.Builder<String, String> globals = Immutables.maps().builder();	

		// Obsolete keys must go before the default-value check, so they are logged as obsolete and
		// not as defaulted.
		Map<String, String> defaultsNoObsoleteSettings = removeObsoleteSettings(defaults);
		printSettings(defaultsNoObsoleteSettings, "removed obsolete settings");
		
		Map<String, String> defaultsCleanSettings = checkSettingsDefaultValue(defaultsNoObsoleteSettings);
		printSettings(defaultsCleanSettings, "exclude settings with same default values");
		
		Map<String, String> defaultSettings = globals
				.add(defaultsCleanSettings)
				.add("config" , localPath.toString())
				.build();

		createGlobalSettings(defaultSettings);
	}
	
	/**
	 * Standalone properties are not filtered here; createGlobalStandaloneSettings skips obsolete
	 * keys and renames the rest.
	 */
	private void migrateStandalone(Path localPath, Map<String, String> standaloneSettings) throws Exception {
		log.fine("Migrating standalone to " + localPath.toString());
		
		ImmutableMap.Builder<String, String> standaloneMap = Immutables.maps().builder();	
		standaloneMap
			.add(standaloneSettings)
			.add("config" , localPath.toString());
		
		createGlobalStandaloneSettings(standaloneMap.build());
	}
	
	/**
	 * Writes one pool per ORDS_PUBLIC_USER file; the base name apex becomes the pool default, and
	 * any other base name stays as it is. The paired gateway pool is the file named base name plus
	 * .xml.
	 */
	private void migratePublicUserPools(Path localPath, Map<String, String> defaults, 
			Map<String, PoolConfiguration> dbPools) throws Exception {

		for (String name : dbPools.keySet()) {
			ImmutableMap.Builder<String, String> poolsMap = Immutables.maps().builder();
			PoolConfiguration poolConfig = dbPools.get(name);
			
			if (poolConfig.poolType() == PoolType.ORDS_PUBLIC_USER) {
				String basePoolName = PoolType.basePoolName(name);
				String dbPoolName = APEX.equals(basePoolName) ? LOCAL_DEFAULT_POOL : basePoolName;
				
				poolsMap
					.add("config" , localPath.toString())
					.add("db-pool", dbPoolName);
				poolsMap.add(poolConfig.settings());
				// The secret fills db.password only when the pool file lacks one, so a defaults
				// password reaches pools without their own.
				if (!poolConfig.settings().containsKey("db.password"))
					poolsMap.add("db.password", poolConfig.secret());		
				
				String gatewayPool = basePoolName + XML_FILE_EXT;
				PoolConfiguration gatewayConfig = dbPools.get(gatewayPool);
				String dbUser = gatewayConfig != null && gatewayConfig.settings() != null ?
						(String)gatewayConfig.settings().get("db.username") : null;
				// A gateway pool with its own db.username makes this pool proxied; the same mark
				// on the gateway config tells migratePlSqlGatewayPools not to write that pool.
				if (!NullOrEmpty.nullOrEmpty(dbUser)) {
					gatewayConfig.setGatewayMode("proxied");
					poolsMap.add("plsql.gateway.mode", "proxied");
				}
				log.fine("migratePublicUserPools, curr dbPoolOption=" + dbPoolOption + " poolName=" 
					+ name + " gatewayPool=" + gatewayPool + " gateway dbUser=" + dbUser);
				
				// create pool settings
				Map<String, String> poolSettings = poolsMap.build();
				createPoolSettings(poolSettings);
			}
		}
	}
	
	/**
	 * A PLSQL pool is written as a direct pool unless a matching base_pu.xml pool exists and the
	 * pool was marked proxied. A proxied pool only records its gateway user, e.g. apex.xml with
	 * db.username SCOTT paired with apex_pu.xml adds default=SCOTT to the configure file.
	 */
	private void migratePlSqlGatewayPools(Path localPath, Map<String, String> defaults, 
			Map<String, PoolConfiguration> dbPools) throws Exception {
		
		Properties gatewayProps = new SortedProperties();
		
		for (String name : dbPools.keySet()) {
			ImmutableMap.Builder<String, String> poolsMap = Immutables.maps().builder();
			
			PoolConfiguration poolConfig = dbPools.get(name);
			
			if (poolConfig.poolType() == PoolType.PLSQL) {
				String basePoolName = PoolType.basePoolName(name);
				String dbPoolName = APEX.equals(basePoolName) ? LOCAL_DEFAULT_POOL : basePoolName;
				String publicUserPoolName = basePoolName + "_pu" + XML_FILE_EXT;
				String gatewayUser = (String)poolConfig.settings().get("db.username");
				String gatewayMode = poolConfig.getGatewayMode();
				
				if (!dbPools.containsKey(publicUserPoolName) || !"proxied".equals(gatewayMode)) {
					poolsMap
						.add("config" , localPath.toString())
						.add("db-pool", dbPoolName);
					poolsMap.add(poolConfig.settings());
					poolsMap
						.add("plsql.gateway.mode", "direct");
					
					if (!poolConfig.settings().containsKey("db.password"))
						poolsMap.add("db.password", poolConfig.secret());		

					// create pool settings
					Map<String, String> poolSettings = poolsMap.build();
					log.fine("migrateDbPools name=" + name );
					createPoolSettings(poolSettings);
				} else { 	
					// make sure not using default gateway user as proxy user
					if (!NullOrEmpty.nullOrEmpty(gatewayUser) && !"APEX_PUBLIC_USER".equals(gatewayUser))
					{
						// export onto new configure_plsql_gateway.xml file in migrate folder
						gatewayProps.put(dbPoolName, gatewayUser);
					}
				}
			}
		}
		
		// The configure file is written only when at least one proxied gateway user was recorded.
		if (gatewayProps.size() > 0)
		{
			File configureFile = getMigrateConfigureFile(localPath);
			try (OutputStream out = Files.outputStream(configureFile)) {
				gatewayProps.storeToXML(out, null);
			}
		}
	}
	
	/**
	 * Every key except the install options and db.password is written as a pool setting; the
	 * password then goes to the wallet.
	 */
	private void createPoolSettings(Map<String, String> poolSettings) throws Exception {
		LocalConfigSetup configSetup = new LocalConfigSetup(log, settings, poolSettings);
		
		for (String settingName : poolSettings.keySet()) {
			if (!INSTALL_OPTIONS.contains(settingName) 
					&& !"db.password".equals(settingName)) {
				configSetup.updateSetting(settingName);
			}
		}
			
		configSetup.updateWallet("db.password"); 	
	}
	
	/**
	 * Crypto passwords are held back and sent to the wallet after all plain settings, in the order
	 * they were met. Other keys are skipped when they match DEFAULTED_SETTINGS.
	 */
	private void createGlobalSettings(Map<String, String> defaultSettings) throws Exception {		
		LocalConfigSetup configSetup = new LocalConfigSetup(log, settings, defaultSettings);
		
		Set<String> secCryptoPwds = new LinkedHashSet<String>();
		for (String settingName : defaultSettings.keySet()) {
			if (!INSTALL_OPTIONS.contains(settingName) ) { 
				if (!SEC_CRYPTO_ENC_PASSWORD.equals(settingName) && !SEC_CRYPTO_MAC_PASSWORD.equals(settingName)) {
					String value = defaultSettings.get(settingName);
					// True only for a key listed in DEFAULTED_SETTINGS with the same value, e.g.
					// debug.debugger=false is skipped and debug.debugger=true is written.
					boolean isSameValue = DEFAULTED_SETTINGS.get(settingName) != null && DEFAULTED_SETTINGS.get(settingName).equals(value);
					if (!isSameValue)
						configSetup.updateGlobalSetting(settingName);
				} else {
					secCryptoPwds.add(settingName);
				}
			} 
		}
		
		for (String name : secCryptoPwds) {
			configSetup.updateWallet(name);
		}
	}
		
	/**
	 * Each legacy key other than install options and obsolete standalone keys is renamed to its
	 * current name and written.
	 */
	private void createGlobalStandaloneSettings(Map<String, String> standaloneSettings) throws Exception {		
		LocalConfigSetup configSetup = new LocalConfigSetup(log, settings, standaloneSettings);
		
		for (String legacyName : standaloneSettings.keySet()) {
			if (!INSTALL_OPTIONS.contains(legacyName)
					&& !ObsoleteSettings.OBSOLETE_STANDALONE_SETTINGS.contains(legacyName)) {
				String currentName = StandaloneSettings.legacyToCurrentName(legacyName);
				log.fine("createGlobalStandaloneSettings legacyName=" + legacyName + " currentName=" + currentName);
				configSetup.updateStandaloneGlobalSetting(legacyName, currentName);
			}
		}
	}
	
	// exclude settings whose value equals the setting's default value
	private Map<String, String> checkSettingsDefaultValue(Map<String, String> defaultsSettings) {
		ImmutableMap.Builder<String, String> defaultsMap = Immutables.maps().builder();		
		for (String name : defaultsSettings.keySet()) {
			if (!CONNECTION_SETTINGS.contains(name)) {
				ConfigurationSetting setting = settings.get(name);
				if (setting == null) {
					defaultsMap.add(name, defaultsSettings.get(name));
				} else {
					if (setting.defaultValue() == null) {
						defaultsMap.add(name, defaultsSettings.get(name));

					} else {
						String defaultVal = PrimitiveTypes.string(setting.defaultValue());
						String settingVal = defaultsSettings.get(name);
						if(settingVal != null && settingVal.equals(defaultVal)) {
							log.info(InstallCommandLineMessages.format("INFO_SAME_DEFAULT_VALUE", name, settingVal));
						} else {
							defaultsMap.add(name, defaultsSettings.get(name));
						}
					}
				}
			} else {   // connection settings are always kept
				defaultsMap.add(name, defaultsSettings.get(name));
			}
		}	
		return defaultsMap.build();
	}
	
	// remove obsolete settings
	private Map<String, String> removeObsoleteSettings(Map<String, String> defaultsSettings) {
		ImmutableMap.Builder<String, String> defaultsMap = Immutables.maps().builder();		
		for (String key : defaultsSettings.keySet()) {
			if (ObsoleteSettings.OBSOLETE_SETTINGS.contains(key)) {
				log.info(InstallCommandLineMessages.format("INFO_EXCLUDE_GLOBAL_OBSOLETE_KEY", key));
			} else { 
				if (supportSetting(defaultsSettings, key))
					defaultsMap.add(key, defaultsSettings.get(key));
			}
		}	
		return defaultsMap.build();
	}
	
	/**
	 * For security.requestValidationFunction an empty value or
	 * wwv_flow_epg_include_modules.authorize in any case is rejected; any other value, or any
	 * other key, passes.
	 */
	private boolean supportSetting(Map<String, String> defaultsSettings, String key) {
		
		if (UNSUPPORTED_SETTINGS.containsKey(key)) {
			String unsupportedValue = UNSUPPORTED_SETTINGS.get(key);
			String defaultSettingValue = defaultsSettings.get(key);
			if (NullOrEmpty.nullOrEmpty(defaultSettingValue) || unsupportedValue.equalsIgnoreCase(defaultSettingValue)) {
				log.info(InstallCommandLineMessages.format("INFO_EXCLUDE_OBSOLETE_VALUE", unsupportedValue, key));
				return false;
			} 
		}
		return true;
	}
	private Path legacyDefaultsPath(final Path legacy) {
		return legacy.resolve(LEGACY_DEFAULTS_FILE); 
	}
	
	private Path legacyPoolPath(final Path legacy) {
		return legacy.resolve(LEGACY_POOLS_FOLDER); 
	}
	
	private Path legacyStandalonePath(final Path legacy) {
		return legacy.resolve(LEGACY_STANDALONE_FOLDER);
	}
	/**
	 * Appends the date and time down to sub-second digits so that repeated runs get different
	 * folder names.
	 */
	private String uniqueNameDateTime(String name) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss_SSSSS");
		LocalDateTime dateTime = LocalDateTime.now();
		String dateTimeStr = dateTime.format(formatter);
		return name + "_" + dateTimeStr;
	}
	
	/**
	 * Loads into sorted properties so later iteration follows key order; a missing file throws
	 * NoSuchFileException instead of yielding an empty map.
	 */
	private Map<String, String> loadSettings(Path resource) throws IOException {
		SortedProperties props = new SortedProperties();
		if (Files.exists(resource)) {	
			ConfigFiles.load(props, resource);
			return Maps.asMap(props);
		} else
			throw new NoSuchFileException(resource.toString());
	}
	
	/**
	 * Values are masked for any key containing "password", e.g. db.password and
	 * security.crypto.enc.password.
	 */
	private void printSettings(Map<String, String> settings, String info) {
		log.fine("*** Displaying settings for " + info);
		if (settings != null && !settings.isEmpty()) {
			for (String key : settings.keySet()) {
				// never write passwords to the log
				String value = key.contains("password") ? "********" : settings.get(key);
				log.fine("    key=" + key + " value=" + value);
			}
		}
	}
	
	/**
	 * One loaded legacy pool. gatewayMode is its only mutable field: migratePublicUserPools sets
	 * it to proxied and migratePlSqlGatewayPools reads it, with null meaning not proxied.
	 */
	private class PoolConfiguration {
		private String gatewayMode;
		private final String name;
		private final PoolType poolType;
		private final Map<String, String> poolSettings;
		private final String secret;
		
		public PoolConfiguration(String name, PoolType poolType, Map<String, String> poolSettings, String secret) {
			this.name = name;
			this.poolType = poolType;
			this.poolSettings = poolSettings;
			this.secret= secret;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("poolName=" + this.name).append(" poolType=" + this.poolType.name())
				.append(" secret=" + this.secret).append("\n");
			for (String setting : this.poolSettings.keySet()) {
				sb.append("setting key=" + setting).append(" value=" + this.poolSettings.get(setting)).append("\n");
			}
			return null;
		}
		
		public PoolType poolType() {
			return this.poolType;
		}
		
		public Map<String, String> settings() {
			return this.poolSettings;
		}
		
		public String secret() {
			return this.secret;
		}
		
		public void setGatewayMode(String gatewayMode) {
			this.gatewayMode = gatewayMode;
		}
		
		public String getGatewayMode() {
			return this.gatewayMode;
		}
	}
	
	/**
	 * Only resolves the path under the given config root; it neither checks nor creates the file.
	 */
	public static File getMigrateConfigureFile(final Path configPath) throws IOException {
		Path configurePath = configPath.resolve(LOCAL_CONFIGURE_FILE);
		
		return configurePath.toFile();
	}
	
	/**
	 * Removes the entry for dbPool. When none are left it deletes the file and then its parent
	 * migrate folder, otherwise it rewrites the remaining entries. A missing file is left alone.
	 */
	public static void cleanupMigrateConfigureFile(final Path configPath, String dbPool) throws IOException {
		File configureFile = getMigrateConfigureFile(configPath);
		
		if (configureFile.exists()) {
			Properties gatewayProps = new SortedProperties();
			try(InputStream in = Files.inputStream(configureFile)) {
				gatewayProps.loadFromXML(in);
			}
			if (gatewayProps.containsKey(dbPool))
				gatewayProps.remove(dbPool);
			
			if (gatewayProps.isEmpty()) {
				configureFile.delete();
				
				File migrateFolder = configureFile.getParentFile();
				migrateFolder.delete();
				
			} else {
				try(OutputStream out = Files.outputStream(configureFile)) {
					gatewayProps.storeToXML(out, null);
				}
			}
		}
	}
	
	/**
	 * Applies the same two checks as getLegacyPath, but returns false for null or no match instead
	 * of throwing.
	 */
	public static boolean isLegacyConfiguration(final Path config) {
		Path configFolder = config;
		if (configFolder == null)
			return false;
		
		if (LegacyConfiguration.isConfigured(configFolder)) 
			return true;
		
		Path folder = configFolder.resolve(LEGACY_DEFAULT_CONTEXT);
		return LegacyConfiguration.isConfigured(folder);
	}
	
	public static Builder builder(Log log) throws IOException {
		return new Builder(log);
	}
	
}
