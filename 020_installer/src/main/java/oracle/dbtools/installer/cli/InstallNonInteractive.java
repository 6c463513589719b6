/*
 * Turns a map of command-line options, and where present an existing pool configuration under the
 * config folder, into one immutable settings map for a non-interactive install, repair or
 * uninstall. installerNonInteractive dispatches on installType. Each flow logs a title, resolves
 * the config folder and the pool name, and loads a Configuration only when the config folder
 * already existed. It then gathers database connection details and passes them through
 * getSchemaParameters to the matching setup class. It adds the log folder unless the result marks
 * "installer" as "skip". Instances come only from Builder, which requires a console.
 */
package oracle.dbtools.installer.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.SchemaSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

public class InstallNonInteractive {
	private final CommandConsole console;
	/**
	 * Raw options keyed by their command-line names, such as "db-hostname", "gateway-mode" or
	 * "sys.password"; they are only read here, never changed.
	 */
	private final Map<String, String> cmdOptions;
	/**
	 * Selects both the flow in installerNonInteractive and the setup class in getSchemaParameters;
	 * Builder does not default it, and a null value makes either switch throw
	 * NullPointerException.
	 */
	private final InstallType installType;
	private final Log log;
	
	/**
	 * Pool name used when no db-pool option is given; dbPoolOption rejects it as an explicit
	 * value, and getConfiguration maps it to the default pool folder.
	 */
	private static final String DEFAULT_POOL_FOLDER = "default";
	/**
	 * FOLDER_STATUS is set to FOLDER_EXISTS or FOLDER_NEW in the maps built by getFolder; the
	 * flows load configuration only when it reads FOLDER_EXISTS.
	 */
	private static final String FOLDER_EXISTS = "folder.exists";
	private static final String FOLDER_NEW = "folder.new";
	private static final String FOLDER_STATUS = "folder.status";
	private static final String NEW_LINE = "\n";
	
    private InstallNonInteractive(CommandConsole console, Log log, Map<String, String> cmdOptions, InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.installType = installType;
	}

	/**
	 * Equality and hashing use only the options and the install type, so two instances with
	 * different consoles or logs compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InstallNonInteractive)) {
			return false;
		}
		InstallNonInteractive other = (InstallNonInteractive) obj;
		return Objects.equals(cmdOptions, other.cmdOptions) && installType == other.installType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(cmdOptions, installType);
	}

	@Override
	public String toString() {
		return "InstallNonInteractive [defaultSettings=" + cmdOptions + ", installType=" + installType + "]";
	}

	/**
	 * Exceptions from the chosen flow reach the caller unchanged; INSTALL_STATUS and any other
	 * type yield an empty map without logging a title.
	 */
	public Map<String, String> installerNonInteractive() throws Exception {
		try {
		switch (installType) {
		case INSTALL:
			return installCmdOptions();
		case INSTALL_REPAIR:
		    return repairCmdOptions();
		case UNINSTALL:
		    return uninstallCmdOptions();
		default:
			return Maps.empty();
		}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The only flow that passes create=true, so a missing config folder is created. It is also the
	 * only one that asks for the proxy user rather than requiring admin credentials.
	 */
	public Map<String, String> installCmdOptions() throws Exception {
		displayInstallTitle();
		//Set the values from commandline
		ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();
		
		// db-only is copied only when its value is exactly "true"; any other value, such as
		// "TRUE", is dropped.
		boolean dbOnly = "true".equals(getCommandOptions().get("db-only"));
		if (dbOnly) {
			installMap.add("db-only", getCommandOptions().get("db-only"));
		}
		Configuration conf = null;
		Map<String, String> configLocMap = configLocationOption(true);
		
		// The pool name must be resolved before the configuration is loaded, because it selects
		// which pool folder getConfiguration reads.
		Map<String, String> dbPoolMap = dbPoolOption();
		
		// A folder marked FOLDER_NEW was just created by validateFolder and holds no settings, so
		// conf stays null and every connection detail must come from the options.
		if (configLocMap.containsKey(FOLDER_STATUS) && FOLDER_EXISTS.equals(configLocMap.get(FOLDER_STATUS))) {
			conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		
		installMap.add(configLocMap).add(dbPoolMap);
		
		//display config location messages
	    displayConfigLocation(configLocMap);
	    
	    Map<String, String> proxyUserConnInfoMap = proxyUserDbConnInfo(conf, configLocMap.get("config"), dbPoolMap.get("db-pool"));
	    installMap.add(proxyUserConnInfoMap);
	    // The "installer" value comes from the setup class through getSchemaParameters; when it is
	    // "skip", the log folder option is not read at all.
	    if ("skip".equals(proxyUserConnInfoMap.get("installer"))) {
	    	return installMap.build();
	    }
	    
	    // Log folder from the command line options
	    Map<String, String> logFolderMap = logFolderOption();
	    installMap.add(logFolderMap);
	    return installMap.build();
	}
	
	/**
	 * Passes create=false, so a missing config folder yields an empty map with no "config" key;
	 * conf then stays null and the connection must be described entirely by options.
	 */
	public Map<String, String> repairCmdOptions() throws Exception {
		displayRepairTitle();
		//Set the values from commandline
		ImmutableMap.Builder<String, String> repairMap = Immutables.maps().builder();
		Configuration conf = null;
		Map<String, String> configLocMap = configLocationOption(false);
		Map<String, String> dbPoolMap = dbPoolOption();
		if (configLocMap.containsKey(FOLDER_STATUS) && FOLDER_EXISTS.equals(configLocMap.get(FOLDER_STATUS))) {
			conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		
		repairMap.add(configLocMap).add(dbPoolMap);
		
		//display config location messages
	    displayConfigLocation(configLocMap);
	    
	    // Unlike the install flow, this throws when sys.user or sys.password is missing, and it
	    // adds no gateway settings.
	    Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
	    repairMap.add(adminConnInfoMap);
	    if ("skip".equals(adminConnInfoMap.get("installer"))) {
	    	return repairMap.build();
	    }
	    
		// Log folder from the command line options
	    Map<String, String> logFolderMap = logFolderOption();
		return repairMap.add(logFolderMap).build();
	}
	
	/**
	 * Follows the same steps as repairCmdOptions; the two differ only in the title, in the error
	 * wording chosen by adminUserOption and in the setup class used.
	 */
	public Map<String, String> uninstallCmdOptions() throws Exception {
		displayUninstallTitle();
		//Set the values from commandline
		ImmutableMap.Builder<String, String> uninstallMap = Immutables.maps().builder();
		Configuration conf = null;
		Map<String, String> configLocMap = configLocationOption(false);
		Map<String, String> dbPoolMap = dbPoolOption();
		if (configLocMap.containsKey(FOLDER_STATUS) && FOLDER_EXISTS.equals(configLocMap.get(FOLDER_STATUS))) {
			conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		
		uninstallMap.add(configLocMap).add(dbPoolMap);
		
		//display config location messages
	    displayConfigLocation(configLocMap);
	    
	    Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
	    uninstallMap.add(adminConnInfoMap);
	    if ("skip".equals(adminConnInfoMap.get("installer"))) {
	    	return uninstallMap.build();
	    }
	    
		// Log folder from the command line options
	    Map<String, String> logFolderMap = logFolderOption();
	    return uninstallMap.add(logFolderMap).build();
	}

	private void displayInstallTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_INSTALL_TITLE", getProductNameVersion()));
		log.info(InstallCommandLineMessages.getString("INSTALL_SUBTITLE"));
	}
	
	private void displayRepairTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_REPAIR_TITLE", getProductNameVersion()));
		log.info(InstallCommandLineMessages.getString("REPAIR_SUBTITLE"));
	}
	
	private void displayUninstallTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_UNINSTALL_TITLE", getProductNameVersion()));
		log.info(InstallCommandLineMessages.getString("UNINSTALL_SUBTITLE"));
	}
	
	/**
	 * Returns null unless both arguments are non-empty; the flows always pass a pool name because
	 * dbPoolOption falls back to "default". The pool "default" uses the default pool folder; any
	 * other name, for example "sales", resolves to poolsFolder()/sales.
	 */
	private Configuration getConfiguration(String configLoc, String dbPool) throws IOException {
		if (!NullOrEmpty.nullOrEmpty(configLoc) && !NullOrEmpty.nullOrEmpty(dbPool)) {
			Path configPath = Paths.get(configLoc);
			final Wallets wallets = new Wallets(configPath, null);
			
			final LocalConfiguration globalSettings = new LocalConfiguration(log, configPath);
			LocalPoolConfigDependencies deps = new LocalPoolConfigDependencies(log, globalSettings, configPath, wallets);
			Path poolFolder = dbPool != null && !DEFAULT_POOL_FOLDER.equals(dbPool) ? deps.poolsFolder().resolve(dbPool) : deps.defaultPoolFolder();
		    LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
		    return locator.conf();
		}
		return null;
	}
	
	private String getConnectionValue(Configuration conf, String optionKey, String settingKey) {
		return getOptionOrConfValue(conf, optionKey, settingKey);
	}
	
	/**
	 * The presence of the key decides, not its value. An option given as "" shadows the configured
	 * setting, so for db-port="" the result is "" and basicConnSchemaInfo reports db-port as
	 * missing.
	 */
	private String getOptionOrConfValue(Configuration conf, String optionKey, String settingKey ) {
		String value = null;
		if (getCommandOptions().containsKey(optionKey)) {
			value = getCommandOptions().get(optionKey);
		} else if (conf != null) {
			value = conf.get(settingKey);
		}
		return value;
	}
	
	/**
	 * The presence of options is tested first, in the order basic, tns, customurl, so db-hostname
	 * together with db-tns-alias gives "basic". Only when none of those options appear is
	 * db.connectionType read from conf. If that is empty, the type is inferred from the configured
	 * values in the same order. The result is null when nothing matches, and dbConnTypeOption
	 * turns that into an error.
	 */
	private String getConnectionType(Configuration conf) {
		String connType = null;
		Set<String> option = getCommandOptions().keySet();
		if (!option.contains("db-hostname") && !option.contains("db-port") && !option.contains("db-servicename") && !option.contains("db-sid")) {
			if (!option.contains("db-tns-alias") && !option.contains("db-tns-dir")) {
				if (option.contains("db-custom-url")) {
					connType = "customurl";
				}
			} else {
				connType = "tns";
			}
		} else {
			connType = "basic";
		}
		// if the value is null, determine it from the 
		// config property values
		if (connType == null && conf != null) {
			connType = conf.get("db.connectionType");
			//if connection type is not set, determine it from the connection properties that are set
			if (NullOrEmpty.nullOrEmpty(connType)) {
				if (!NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) || !NullOrEmpty.nullOrEmpty(conf.get("db.port")) || !NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) || !NullOrEmpty.nullOrEmpty(conf.get("db.sid"))) {
					connType = "basic";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.tnsAliasName")) || !NullOrEmpty.nullOrEmpty(conf.get("db.tnsDirectory"))) {
					connType = "tns";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.customURL"))) {
					connType = "customurl";
				}
			}
		}
		return connType;
	}
	
	private Map<String, String> getCommandOptions() {
		return cmdOptions;
    }
	
	/**
	 * Product name and version are joined by a single space and used in every title message.
	 */
	private String getProductNameVersion() {
		Version version = Version.INSTANCE;
		return version.getProductName() + ' ' + version.getVersion();
	}

	/**
	 * Adds product identity and fixed schema settings to the connection map. The fixed settings
	 * are the schema ORDS_METADATA, a password built from "<<GENERATE>>" with an "@" prefix,
	 * exclude.user.public "FALSE" and install.mode. The setup class chosen by installType then
	 * derives the final parameters; INSTALL_STATUS and other types return an empty map.
	 */
	private Map<String, String> getSchemaParameters(Map<String, String> dbConnMap) throws Exception {
		ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder()
				.add(dbConnMap)
				.add("product.name", Version.INSTANCE.getProductName())
				.add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
				.add("product.version", Version.INSTANCE.getVersion())
				.add("schema.name", "ORDS_METADATA")
				.add("ords.schema.password", "@" + Passwords.goingOut("<<GENERATE>>"))
				.add("exclude.user.public", String.valueOf(false).toUpperCase())
				.add("install.mode", "install.noninteractive");
		switch (installType) {
        case INSTALL:
            return SchemaSetup.builder(console).build().schemaParams(connMap.build());
        case INSTALL_REPAIR:
            return RepairSetup.builder(console).build().repairParameters(connMap.build());
        case UNINSTALL:
            return UninstallSetup.builder(console).build().uninstallParameters(connMap.build());
        case INSTALL_STATUS:
        	return Maps.empty();
        default:
            return Maps.empty();
        }

	}
	
	private Map<String, String> adminDbConnInfo(Configuration conf) throws Exception {
		//the defaults are not set in command line options, need to check conf
		Map<String, String> adminUserMap = adminUserOption();
		Map<String, String> dbConnTypeMap = dbConnTypeOption(conf);
		Map<String, String> pdbMap = pdbOptions();
		
		// Admin credentials, connection type and PDB settings are merged first, so each per-type
		// method below only appends host, TNS or URL entries to this shared base.
		ImmutableMap<String, String> adminUserConnType = Immutables.maps().builder().add(adminUserMap).add(dbConnTypeMap).add(pdbMap).build();
		String dbConnType = dbConnTypeMap.get("db.connectionType"); 
		Map<String, String> connInfo = null;
		if ("basic".equals(dbConnType)) {
			connInfo = basicConnSchemaInfo(adminUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			connInfo = tnsConnSchemaInfo(adminUserConnType, conf);
		} else if ("customurl".equals(dbConnType)){
			connInfo = customUrlConnSchemaInfo(adminUserConnType, conf);
		} else {
			// Reached only when a type read from configuration is not one of the three names,
			// since dbConnTypeOption has already rejected an empty type.
			throw new IOException(InstallCommandLineMessages.format("ERR_CONN_TYPE_UNKNOWN", dbConnType));
		} 
		if (connInfo != null) {
			ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder()
					.add(connInfo);
			
			Map<String, String> schemaParams = getSchemaParameters(connMap.build());
			return schemaParams;
		} else {
			log.info("The connection information is null.");
		}
		return Maps.empty();
	}
	
	/**
	 * Both keys must be present; the message key is the repair wording only for INSTALL_REPAIR, so
	 * uninstall uses the install wording.
	 */
	private Map<String, String> adminUserOption() throws IOException {
		Map<String, String> adminUserMap = null;
		if (getCommandOptions().containsKey("sys.user") && getCommandOptions().containsKey("sys.password")) {
			adminUserMap = Immutables.maps().builder().add("sys.user", getCommandOptions().get("sys.user")).add("sys.password", getCommandOptions().get("sys.password")).build();
		} else {
			String msgKey = installType == InstallType.INSTALL_REPAIR ? "ERR_ADMIN_PWD_REPAIR" : "ERR_ADMIN_PWD_INSTALL";
			throw new InstallerException(InstallCommandLineMessages.getString(msgKey));
		}
		return adminUserMap;
	}
	
	/**
	 * Collects every missing item before throwing, so a single error lists host, port and service
	 * name or SID together.
	 */
	private Map<String, String> basicConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		StringBuilder sb = new StringBuilder();
		String host = getConnectionValue(conf, "db-hostname", "db.hostname");
		String port = getConnectionValue(conf, "db-port", "db.port");
		
		//either service name or sid is required. service name has precedence if service name and sid is present.
		String sid = null;
		// Service name resolution: an option db-servicename wins; otherwise an option db-sid is
		// used; only when neither option is given is the configuration consulted, service name
		// first, then SID. A db-sid option therefore hides a configured service name.
		String serviceName = getCommandOptions().get("db-servicename");
		//service name not found in the command line options
		// check the configuration value
		if (serviceName == null) {
			sid = getCommandOptions().get("db-sid");
			//if sid is also null, check to see if configuration has either service name or sid set.
			if (sid == null && conf != null) {
				//always check the service name first.
				serviceName = conf.get("db.servicename");
				if (serviceName == null) {
					sid = conf.get("db.sid");
				}
			}
		}
		
		if (NullOrEmpty.nullOrEmpty(host)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-hostname")).append(NEW_LINE);
		}
		
		if (NullOrEmpty.nullOrEmpty(port)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-port")).append(NEW_LINE);
		}
		
		//either service name or sid is required.
		if (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT2", "db-servicename", "db-sid")).append(NEW_LINE);
		}
		
		// Each missing-item message ends with a newline, and the general missing-connection
		// message closes the text of the single InstallerException.
		if (sb.length() > 0) {
			sb.append(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
			throw new InstallerException(sb.toString());
		}
		
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		connInfoMap.add("db.hostname", host);
		connInfoMap.add("db.port", port);
		//either service name or sid is required. service name has precedence over sid
		if (!NullOrEmpty.nullOrEmpty(serviceName)) {
			connInfoMap.add("db.servicename", serviceName);
		} else {
			connInfoMap.add("db.sid", sid);
		}
		return connInfoMap.build();
	}
	
	/**
	 * The config option may be absent. With create=true, getFolder then throws IOException because
	 * validateFolder rejects an empty path; with create=false, it returns an empty map.
	 */
	private Map<String, String> configLocationOption(boolean create) throws IOException {
		String configLoc = getCommandOptions().get("config");
		Map<String, String> configMap = getFolder(configLoc, "config", create);
		return Immutables.maps().builder().add(configMap).build();
	}
	
	private Map<String, String> customUrlConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		// No emptiness check is made here, unlike the basic and TNS paths, so the value is added
		// as it was resolved.
		String customUrl = getConnectionValue(conf, "db-custom-url", "db.customURL");
		connInfoMap.add("db.customURL", customUrl);
		return connInfoMap.build();
	}
	
	/**
	 * Turns a null or empty type from getConnectionType into an InstallerException, so callers can
	 * branch on a non-empty db.connectionType.
	 */
	private Map<String, String> dbConnTypeOption(Configuration conf) throws IOException {
		String dbConnType = getConnectionType(conf);
		if (NullOrEmpty.nullOrEmpty(dbConnType)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
		}
		return Immutables.maps().builder().add("db.connectionType", dbConnType).build();
	}
	
	/**
	 * Naming "default" explicitly is rejected, even though leaving the option out yields it. Other
	 * names must be lowercase letters and digits in hyphen-separated runs: "sales-eu" passes,
	 * while "Sales", "-eu" and "a--b" fail. Failures throw IllegalArgumentException rather than
	 * InstallerException.
	 */
	private Map<String, String> dbPoolOption() throws IOException {
		String poolName = getCommandOptions().get("db-pool");
		if (DEFAULT_POOL_FOLDER.equals(poolName) ) {
			throw new IllegalArgumentException(InstallCommandLineMessages.getString("ERR_DB_POOL_DEFAULT_NAME"));
		}
		String dbPool = NullOrEmpty.nullOrEmpty(poolName) ? DEFAULT_POOL_FOLDER : poolName;
		//check for valid naming only when the pool != default
		if (!DEFAULT_POOL_FOLDER.equals(dbPool)) {
			String regEx = "^[a-z0-9]+(-[a-z0-9]+)*$";
			boolean valid = dbPool.matches(regEx);
			if (!valid) {
				throw new IllegalArgumentException(InstallCommandLineMessages.getString("ERR_DB_POOL_INVALID"));
			}		
		}
		return Immutables.maps().builder().add("db-pool", dbPool).build();
	}
	
	/**
	 * With createFolder set, the status is recorded before validateFolder may create the folder,
	 * so FOLDER_NEW means the folder did not exist before this run. Without it, the status and the
	 * path are added only when the folder exists.
	 */
	private Map<String, String> getFolder(String folder, String folderNameKey, boolean createFolder) throws IOException {
		ImmutableMap.Builder<String, String> folderMap = Immutables.maps().builder();
		boolean valid = false;
		if (createFolder) {
			boolean exists = verifyFolderExists(folder, false);
			if (exists) {
				folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
			} else {
				folderMap.add(FOLDER_STATUS, FOLDER_NEW);
			}
			valid = validateFolder(folder);
			if (!valid) {
				throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder));
			}
			folderMap.add(folderNameKey, folder);
		} else {
			valid = verifyFolderExists(folder, true);
			if (valid) {
				folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
				folderMap.add(folderNameKey, folder);
			}
		}
		return folderMap.build();
	}
	
	/**
	 * The option is optional and returns an empty map when absent. When it is given, the folder is
	 * created if needed and must be a writable directory; its path is stored under "log.folder".
	 */
	private Map<String, String> logFolderOption() throws IOException {
		String logFolder = getCommandOptions().get("log-folder");
		if (NullOrEmpty.nullOrEmpty(logFolder)) {
			return Maps.empty();
		}
		Map<String, String> logFolderMap = getFolder(logFolder, "log.folder", true);
		return Immutables.maps().builder().add(logFolderMap).build();
	}
	
	/**
	 * The option user.public.password is checked first. Otherwise the configured pool must have
	 * db.username exactly ORDS_PUBLIC_USER, and a null username also fails, before its db.password
	 * is taken. With no option and no conf, the empty-password error is thrown.
	 */
	private Map<String, String> proxyUserOption(Configuration conf) throws IOException {
		ImmutableMap.Builder<String, String> proxyUserMap = Immutables.maps().builder();
		String pwd = null;
		if (getCommandOptions().containsKey("user.public.password")) {
			pwd = getCommandOptions().get("user.public.password");
		} else if (conf != null) {
			String username = conf.get("db.username");
			if (!"ORDS_PUBLIC_USER".equals(username)) {
				String dbPool = getCommandOptions().get("db-pool") != null ? getCommandOptions().get("db-pool") : DEFAULT_POOL_FOLDER;
				throw new InstallerException(InstallCommandLineMessages.format("ERR_PROXY_PWD_INSTALL", getCommandOptions().get("config"), dbPool));
			}
			// Get the proxy user password from the configuration. don't print out the password.
			pwd = conf.getPassword("db.password");
		}
		if (NullOrEmpty.nullOrEmpty(pwd)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_PROXY_PWD_MISSING"));
		}
		// A value already starting with "@" is kept as given. Any other value, for example "pw1",
		// becomes "@" followed by Passwords.goingOut("pw1").
		if (!pwd.startsWith("@")) {
			pwd = "@" + Passwords.goingOut(pwd);
		}
		proxyUserMap.add("user.name.public", "ORDS_PUBLIC_USER").add("user.public.password", pwd);
		pwd = null;
		return proxyUserMap.build();
	}
	
	/**
	 * Admin credentials are optional here: they are added only when sys.password is present, and
	 * sys.user is then copied as given. The proxy user is mandatory. configLoc and dbPool are
	 * passed on so that plsqlGatewayOptions can look up a migrated gateway user.
	 */
	private Map<String, String> proxyUserDbConnInfo(Configuration conf, String configLoc, String dbPool) throws Exception {
		Map<String, String> adminUserMap = null;
		if (getCommandOptions().containsKey("sys.password")) {
			adminUserMap = Immutables.maps().builder().add("sys.user", getCommandOptions().get("sys.user")).add("sys.password", getCommandOptions().get("sys.password")).build();
		} else {
			adminUserMap = Maps.empty();
		}
		
		Map<String, String> proxyUserMap = proxyUserOption(conf);
		Map<String, String> dbConnTypeMap = dbConnTypeOption(conf);
		Map<String, String> pdbMap = pdbOptions();
		Map<String, String> proxyUserConnType = Immutables.maps().builder()
			.add(adminUserMap)
			.add(proxyUserMap)
			.add(dbConnTypeMap)
			.add(pdbMap)
			.build();
		String dbConnType = dbConnTypeMap.get("db.connectionType");
		Map<String, String> connInfo = null;

		if ("basic".equals(dbConnType)) {
			connInfo = basicConnSchemaInfo(proxyUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			connInfo = tnsConnSchemaInfo(proxyUserConnType, conf);
		} else if ("customurl".equals(dbConnType)){
			connInfo = customUrlConnSchemaInfo(proxyUserConnType, conf);
		} else {
			// This path reports an unknown type with a literal message, while adminDbConnInfo uses
			// the message bundle.
			throw new IOException("ERROR: The database connection type is unknown, db.connectionType=" + dbConnType);
		} 
		if (connInfo != null) {
			ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder().add(connInfo);
			// Gateway settings are merged after the connection details and before the setup class
			// runs, so the setup sees db.username and runtime.user as set below.
			Map<String, String> gatewayMap = plsqlGatewayOptions(conf, configLoc, dbPool, proxyUserMap);
			connMap.add(gatewayMap);
			Map<String, String> schemaParams = getSchemaParameters(connMap.build());
			return schemaParams;
		} else {
			log.info("The connection information is null.");
		}
		return Maps.empty();
	}
	
	/**
	 * Alias and directory are each resolved option-first and reported together when missing, in
	 * the same way as the basic path.
	 */
	private Map<String, String> tnsConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		String tnsAlias = getConnectionValue(conf, "db-tns-alias", "db.tnsAliasName");
		String tnsDir = getConnectionValue(conf, "db-tns-dir", "db.tnsDirectory");
		StringBuilder sb = new StringBuilder();
		if (NullOrEmpty.nullOrEmpty(tnsAlias)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-tns-alias")).append(NEW_LINE);
		}
		if (NullOrEmpty.nullOrEmpty(tnsDir)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-tns-dir")).append(NEW_LINE);
		}
		if (sb.length() > 0) {
			sb.append(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
			throw new InstallerException(sb.toString());
		}
		
		connInfoMap.add("db.tnsAliasName", tnsAlias).add("db.tnsDirectory", tnsDir);
		return connInfoMap.build();
	}
	
	/**
	 * First, a conf whose gateway mode is empty or "disabled" has the migrate configure file read
	 * as XML properties, and the entry keyed by the pool name gives a proxied user. Next, the
	 * gateway-mode option picks the branch: "disabled" or "proxied", then "direct". Any other or
	 * missing mode, when conf exists, uses the migrated user or falls back to
	 * gateway.configure.apex. Without conf, only the APEX fallback applies.
	 */
	private Map<String, String> plsqlGatewayOptions(Configuration conf, String configLoc, String dbPool, Map<String, String> proxyUserMap) throws Exception { 
		ImmutableMap.Builder<String, String> gatewayMap = Immutables.maps().builder();
		
		String confGatewayMode = null;
		String confDbUser = null;
		String migrateProxiedGatewayUser = null;
		if (conf != null) {
			confDbUser = conf.get("db.username");
			confGatewayMode = conf.get("plsql.gateway.mode");
			if (NullOrEmpty.nullOrEmpty(confGatewayMode) || "disabled".equals(confGatewayMode)) {
				// conf is non-null only when a non-empty config location was given, so configLoc
				// is a usable path here.
				final File configureFile = InstallMigrate.getMigrateConfigureFile(Paths.get(configLoc));
	            if (configureFile.exists()) {
	            	Properties gatewayProps = new SortedProperties();
	            	try (InputStream in = Files.inputStream(configureFile)) {
	                    gatewayProps.loadFromXML(in);
	                }
	        		if (gatewayProps.containsKey(dbPool)) {
	        			String proxiedUser = gatewayProps.getProperty(dbPool);
	        			migrateProxiedGatewayUser = proxiedUser;
	        		}
	            }
			}
		}
		
		String gatewayUser = getCommandOptions().get("gateway-user");
		String gatewayMode = getCommandOptions().get("gateway-mode");
		if ("disabled".equals(gatewayMode) || "proxied".equals(gatewayMode)) {
			// Only the command-line option satisfies this check; a password that proxyUserOption
			// took from configuration does not.
			if (NullOrEmpty.nullOrEmpty(getCommandOptions().get("user.public.password"))) {
				throw new InstallerException(InstallCommandLineMessages.get("ERR_PROXY_PWD_MISSING"));
			}
			if ("proxied".equals(gatewayMode)) {
				gatewayMap.add("gateway.user", gatewayUser).add("user.name.public", "ORDS_PUBLIC_USER");
			}
			gatewayMap.add("db.username", "ORDS_PUBLIC_USER").add("plsql.gateway.mode", gatewayMode).add("runtime.user", "ORDS_PUBLIC_USER");
		} else if ("direct".equals(gatewayMode)) {
			if (NullOrEmpty.nullOrEmpty(getCommandOptions().get("gateway.password"))) {
				throw new InstallerException(InstallCommandLineMessages.get("ERR_GATEWAY_PWD_REQUIRED"));
			}
		 	gatewayMap.add("gateway.user", gatewayUser);
		 	gatewayMap.add("plsql.gateway.mode", gatewayMode);
		 	gatewayMap.add("gateway.password", getCommandOptions().get("gateway.password"));
		 	// A switch from a proxied to a direct gateway keeps the configured database user as
		 	// the runtime user; otherwise runtime.user is not set on this branch.
		 	if ("proxied".equals(confGatewayMode)) {
		 		//previously proxied gateway: keep the configured database user as the runtime user
		 		gatewayMap.add("runtime.user", confDbUser);
		 	}
		 } else if (conf != null) {
			 //This is for the migrate case.
			 // the migrate configure file exists with the gateway user, add user.name.public, db.username,
			 if (!NullOrEmpty.nullOrEmpty(migrateProxiedGatewayUser) && 
					 (NullOrEmpty.nullOrEmpty(confGatewayMode) || "proxied".equals(confGatewayMode) || 
							 "disabled".equals(confGatewayMode))) {
				 gatewayMap.add("gateway.user", migrateProxiedGatewayUser).add("plsql.gateway.mode", "proxied").add("db.username", "ORDS_PUBLIC_USER").add("user.name.public", "ORDS_PUBLIC_USER").add("runtime.user", "ORDS_PUBLIC_USER");
			 } else {
				 gatewayMap.add("gateway.configure.apex", "true").add("db.username", "ORDS_PUBLIC_USER").add("user.name.public", "ORDS_PUBLIC_USER").add("runtime.user", "ORDS_PUBLIC_USER");
			 }
		 } else {
			 gatewayMap.add("db.username", "ORDS_PUBLIC_USER").add("gateway.configure.apex", "true").add("runtime.user", "ORDS_PUBLIC_USER");
		 }
		
		 return gatewayMap.build();
    }
	
	/**
	 * Maps each PDB option present on the command line to its dotted setting name. pdb-exclude and
	 * pdb-open-readwrite carry their values; the other three always store "true", whatever value
	 * was given. Entries of PDB_OPTIONS not matched by a case add nothing.
	 */
	private Map<String, String> pdbOptions() {
		ImmutableMap.Builder<String, String> pdbOptionMap = Immutables.maps().builder();
		for (String option: InstallOptions.PDB_OPTIONS) {
			if (getCommandOptions().containsKey(option)) {
				String excludePdbs;
				switch (option) {
				case "pdb-exclude":
					excludePdbs = getCommandOptions().get(option);
					pdbOptionMap.add("pdb.exclude", excludePdbs);
					break;
				case "pdb-open-readwrite":
					String openPdbs = getCommandOptions().get(option);
					pdbOptionMap.add("pdb.open.readwrite", openPdbs);
					break;
				case "pdb-skip-readonly":
					pdbOptionMap.add("pdb.skip.readonly", "true");
					break;
				case "pdb-skip-closed":
					pdbOptionMap.add("pdb.skip.closed", "true");
					break;
				case "local-proxy-user":
					pdbOptionMap.add("local.proxy.user", "true");
					break;
				}
			}
		}
		return pdbOptionMap.build();
	}
	
	/**
	 * An existing path must be a writable directory; otherwise the reason is logged and false is
	 * returned. A missing path is created with mkdirs and reported as valid. isDirectory and
	 * isWritable are read before the existence test and are both false for a missing path.
	 */
	private boolean validateFolder(String fldr) throws IOException {
		if (NullOrEmpty.nullOrEmpty(fldr)) {
			return false;
		}
		
		Path folder = Paths.get(fldr);
		boolean isDirectory = Files.isDirectory(folder);
		boolean canWrite = java.nio.file.Files.isWritable(folder);
		
		if (Files.exists(folder)) {
			if (isDirectory && canWrite) {
				return true;
			} else {
				if (!isDirectory) {
					log.info(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
				} else if (!canWrite) {
					log.info(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
				}
				return false;
			}
		} else {
			Files.mkdirs(folder);
			log.info(InstallCommandLineMessages.format("INFO_FOLDER_CREATED", folder.toAbsolutePath()));
		}
		return true;
	}
	
	/**
	 * Nothing is logged when the folder map lacks "config", which is the case in repair or
	 * uninstall when the folder does not exist.
	 */
	private void displayConfigLocation(Map<String, String> configMap) {
		String configLoc = configMap.get("config");
		if (configLoc != null) {
    		log.info(InstallCommandLineMessages.format("INFO_CONFIG_FILES", configLoc));
    	}
	}
	
	/**
	 * Existence alone is not enough: a path naming a regular file returns false. The not-exist
	 * message is logged only when showMsg is set and the install type is neither repair nor
	 * uninstall.
	 */
	private boolean verifyFolderExists(String fldr, boolean showMsg) throws IOException {
		if (NullOrEmpty.nullOrEmpty(fldr)) {
			return false;
		}
		
		Path folder = Paths.get(fldr);
		boolean isDirectory = Files.isDirectory(folder);
		if (Files.exists(folder) && isDirectory) {
			return true;
		}
		
		if (showMsg && installType != InstallType.INSTALL_REPAIR && installType != InstallType.UNINSTALL) {
			log.info(InstallCommandLineMessages.format("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
		}
		return false;
		
	}
	
	/**
	 * Only the console is checked for null; the log is passed through as given.
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}
	
	public static class Builder {
		private final CommandConsole console;
		private final Log log;
		private Map<String, String> cmdOptions;
		private InstallType installType;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		/**
		 * A missing options map becomes an empty map, but installType is left as set and may be
		 * null.
		 */
		public InstallNonInteractive build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InstallNonInteractive(console, log, cmdOptions, installType);
		}
		
		/**
		 * The map is stored as passed, without a copy, and becomes the options map of the built
		 * instance.
		 */
		public Builder cmdOptions(Map<String, String> settings) {
			this.cmdOptions = settings;
			return this;
		}
		
		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}

	}
        
}
