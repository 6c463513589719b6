package oracle.dbtools.installer.legacy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.Runner;
import oracle.dbtools.installer.ScriptXML;
import oracle.dbtools.installer.Scripts;
import oracle.dbtools.installer.TeamOrder;
import oracle.dbtools.installer.UpgradeVersionsXML;
import oracle.jdbc.OracleConnection;

/**
 * Base class which is extended by {@link JdbcDriverLegacyInstaller} to support
 * ORDS installs, updgades and uninstalls in a container database.
 */

public class LegacyInstallerBase {

    protected static final int PROCESS_NDX = 0;
    protected static final int GATEWAY_USER_NDX = 1;
    protected static final int GATEWAY_MODE_NDX = 2;


    protected final File war;
    protected final Map<String, String> params;

    /**
     * params is kept by reference, not copied, and later methods write into it. These include
     * current.version, use.oraclescript.param and cdb.install.
     */
    LegacyInstallerBase(File war, Map<String, String> params) {
        this.war = war;
        this.params = params;
        clResources = new ClassLoaderResourcesProvider();
    }

    /**
     * Install ORDS into the container, running the scripts of all teams.
     */
    protected void installORDS(Connection conn, String conName) throws IOException {
        installORDS(conn, conName, false);
    }
        
    /**
     * Call scripts in order to install ORDS into the container. This can be the CDB root container, 
     * a PDB container or a container database which is installed into a non container database. If
     * the value of conName is empty then the database is neither a CDB nor a PDB.
     */
    protected void installORDS(Connection conn, String conName,
            boolean installCommonUserOnly) throws IOException {
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName) ? "CON_INSTALL"
                : "INSTALL_SCHEMA");
        log(InstallerMessages.format(msgKey, params.get("product.name"),
                params.get("product.version"), conName));
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "install");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long installTime = System.currentTimeMillis();
            try {
                for (String team : teams) {
                    // In common-user-only mode, only the core team's scripts run. Every other team
                    // in the install order is skipped.
                    if (installCommonUserOnly && !CORE.equals(team)) {
                        continue;
                    }
                    Scripts scripts = ScriptXML.getInstallScripts(
                            clResources, team, params, installCommonUserOnly);
                    // A null or empty script set aborts the whole install. Note that when scripts
                    // is null, scripts.getFolder() in the message throws NullPointerException,
                    // which the catch below wraps in an IOException.
                    if (scripts != null
                            && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        throw new IOException(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }

                }

                // migrate APEX_REST data if requested
                if (isMigrate(conName)) {
                    // log exception but do not throw it
                    migrateAPEXRest(conn, false, conName);
                }

                // log install time
                log(InstallerMessages.format("INSTALL_COMPLETED", params
                        .get("product.version"), formatElaspedTime(System
                        .currentTimeMillis() - installTime)));

                // update container with install completed
                updateContainerCompleted(conName, "install",
                                        params.get("product.version"));

            } catch (Exception e) {
                // IOExceptions are rethrown unchanged, and any other failure is wrapped, so
                // callers only ever see IOException.
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }
    
    /**
     * Call scripts in order to upgrade ORDS in the container. This can be the CDB root container, 
     * a PDB container or a container database which is installed into a non container database. If
     * the value of conName is empty then the database is neither a CDB nor a PDB.
     */
    protected void upgradeORDS(Connection conn, String schemaVer, String conName,
            boolean includeCommonScript) throws Exception {

        
        String productVer = params.get("product.version");

        // A missing version on either side makes this a silent no-op apart from a fine-level log
        // entry.
        if (NullOrEmpty.nullOrEmpty(schemaVer)
                || NullOrEmpty.nullOrEmpty(productVer)) {
            LOG.fine("Error, cannot upgrade because schema version is " + schemaVer
                            + " product version is" + productVer);
            return;
        } else if (!VersionFormat.isEarlierVersion(schemaVer, productVer)) {
            return;
        }
        
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName) ? "CON_UPGRADE" : "UPGRADE_SCHEMA");
        log(InstallerMessages.format(msgKey, params.get("product.name"),
                schemaVer, productVer, conName));
        // This records the starting version in the shared params map before the upgrade scripts
        // are resolved. The entry is left in place after the method returns.
        params.put("current.version", schemaVer);
        
        UpgradeVersionsXML upgradeVer = UpgradeVersionsXML.getUpgradeVersions(clResources, params, schemaVer);
        Map<String, List<String>> versionFolders = upgradeVer
                .getVersionFolders();

        long upgradeTime = System.currentTimeMillis();
       
        // get log folder location
        String logFolder = null;
        if (!NullOrEmpty.nullOrEmpty(params.get("log.folder"))) {
            logFolder = LogFolder.getLogFolder(params.get("log.folder"));
        } else {
            logFolder = LogFolder.getLogFolder(war);
        }
        
        try {
            
            // call upgrade_init.xml
            // Do not run upgrade_init for CDB$ROOT
            Scripts upgradeScripts = upgradeVer.getInitialScripts();
            upgradeScripts.setLogPath(logFolder);
            upgradeScripts.setLogName(params.get("installer"), conName);
            File logFile = Runner.getLogFile(upgradeScripts);
            String logFileName = logFile.getAbsolutePath();

            try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(logFile))) {
                        
                log(InstallerMessages.getString("DOTS_3") + ' '
                        + InstallerMessages.format("LOG_FILE_CREATED",
                                logFileName));

                log(InstallerMessages.getString("DOTS_3")
                        + ' '
                        + InstallerMessages.format("UPGRADE_INTERIM", params
                                .get("product.abbreviation").toUpperCase(),
                                productVer));
                
                writeLog(bos, "Upgrade intialize");

                // CDB$ROOT only receives the common scripts further down. The initial,
                // per-version, update-version and final scripts all run only in other containers
                // or in a non-CDB.
                if (!"CDB$ROOT".equals(conName)) {
                    Runner.executeScripts(clResources, conn, upgradeScripts, bos, logFileName);
                }
                
                // call versioned upgrade xml files
                if (!NullOrEmpty.nullOrEmpty(versionFolders)) {
                    // Versions are processed in the map's iteration order, and each version's
                    // update-version script records that version before the next version starts.
                    // The order therefore depends on the map that getVersionFolders returns.
                    final Iterator<String> versionNums = versionFolders.keySet().iterator();
                    String upgradeVersion = null;
                    while (versionNums.hasNext()) {
                        upgradeVersion = versionNums.next();
                        List<String> teamFolders = versionFolders.get(upgradeVersion);
                        for (String teamPath : teamFolders) {
                            // only execute when common scripts are requested and the service is not ATP
                            if (isProcessCommonScript(includeCommonScript)) {
                                
                                // temporarily enable Oracle Script to run for upgrade_common.xml script
                                String origOrclScript = params.get("use.oraclescript.param");
                                // Oracle-script mode is forced on only while the common scripts
                                // are resolved, because the flag is read from params at that
                                // point. The original value is put back afterwards, which may be
                                // null if the key was absent. If an exception occurs before that
                                // line, the flag stays TRUE.
                                params.put("use.oraclescript.param", "TRUE");
                                Scripts commonScripts = ScriptXML.getUpgradeScripts(clResources, teamPath, params, true);
                                if (commonScripts != null) {
                                    // A non-null but empty set of common scripts throws
                                    // IOException here and aborts the upgrade.
                                    setupUpgradeScriptLogs(commonScripts, logFolder, conName, upgradeVersion);
                                    writeLog(bos, "Upgrade version: " + upgradeVersion
                                                     + " teamPath: " + teamPath 
                                                     + " using upgrade_common.xml");
                                    Runner.executeScripts(clResources, conn, commonScripts, bos, logFileName);
                                }
                                // restore use.oraclescript.param to original value
                                params.put("use.oraclescript.param", origOrclScript);
                            }
                            // Do not run upgrade scripts for CDB$ROOT
                            if ("CDB$ROOT".equals(conName)) {
                                continue;
                            }
                            // process upgradeVer.xml files
                            Scripts scripts = ScriptXML.getUpgradeScripts(clResources, teamPath, params, false);
                            writeLog(bos, "Upgrade version: " + upgradeVersion + " teamPath: " + teamPath);
                            Runner.executeScripts(clResources, conn, scripts, bos, logFileName);
                        }
                        
                        // update schema version
                        // Do not run update scripts for CDB$ROOT
                        if (!"CDB$ROOT".equals(conName)) {
                            upgradeScripts = upgradeVer.getUpdateVersionScripts();
                            // The first script's first two arguments are overwritten, so the
                            // update-version script receives "UPGRADING" and the version just
                            // applied.
                            setVersionNumber(upgradeScripts, upgradeVersion);
                            upgradeScripts.setLogPath(logFolder);
                            upgradeScripts.setLogName(params.get("installer"), conName);
                            Runner.executeScripts(clResources, conn, upgradeScripts, bos, logFileName);
                        }
                    }
                }

                // Do not run upgrade_final for CDB$ROOT
                if (!"CDB$ROOT".equals(conName)) {
                    upgradeScripts = upgradeVer.getFinalScripts();
                    upgradeScripts.setLogPath(logFolder);
                    upgradeScripts.setLogName(params.get("installer"), conName);
                    writeLog(bos, "Upgrade status");
                    Runner.executeScripts(clResources, conn, upgradeScripts, bos, logFileName);
                }
                
                writeLog(bos, "Upgrade complete");
                                
                // CDB$ROOT has no version update, so the product version is reported there. Other
                // containers report the version actually read back from ords_version.
                if ("CDB$ROOT".equals(conName)) {
                    log(InstallerMessages.format("UPGRADE_COMPLETED",
                            params.get("product.version"), formatElaspedTime(System
                            .currentTimeMillis() - upgradeTime)));
                } else {
                    log(InstallerMessages.format("UPGRADE_COMPLETED",
                            getSchemaVersion(conn), formatElaspedTime(System
                            .currentTimeMillis() - upgradeTime)));
                }
                
                // update container with upgrade completed
                updateContainerCompleted(conName, "upgrade",
                                        params.get("product.version"));
                
                // The log file is closed by try-with-resources even if an exception is thrown. The
                // explicit flush only matters on the success path.
                bos.flush();
                
            }

        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
       
    }
    
    private boolean isProcessCommonScript(boolean includeCommonScript) {
        boolean atp = "atp".equals(params.get("service.type"));
        // Common scripts never run when service.type is "atp", even if the caller requests them.
        if (includeCommonScript && !atp) {
            return true;
        } else {
            return false;
        }
    }
    
    private void setupUpgradeScriptLogs(Scripts scripts, String logFolder,  
            String conName, String versionNum) throws IOException {
        
        if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
            scripts.setLogPath(logFolder);
            if (!NullOrEmpty.nullOrEmpty(conName)) {
                scripts.setLogName(params.get("installer"), conName, versionNum);
            } else {
                scripts.setLogName(params.get("installer"), versionNum);
            }
        } else {
            // This is reached when scripts is null or has no entries. When scripts is null,
            // building the message throws NullPointerException instead.
            throw new IOException(InstallerMessages.format(
                    "ERRORSCRIPTINFO", scripts.getFolder()));
        }
    }
    
    private String getSchemaVersion(Connection conn) throws Exception {
    	String schemaVer = null;
    	try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select version from ords_metadata.ords_version" );  ) 
            {
                if ( rs.next() ) {
                    schemaVer = rs.getString(1);
                } else {
                    // An empty ords_version table yields a message text in place of a version, and
                    // no exception is thrown.
                    schemaVer = InstallerMessages.getString("ERROR_ORDS_VERSION");
                }
            }
    	return schemaVer;
    }
    
    private void setVersionNumber(Scripts upgradeScripts,
            String version) {
    	// The args list is changed in place and needs at least two elements. A shorter list makes
    	// set(1, ...) throw IndexOutOfBoundsException.
    	if (upgradeScripts.getScripts() != null && upgradeScripts.getScripts().size() >= 1) {
        	Scripts.ScriptInfo script = (Scripts.ScriptInfo) upgradeScripts.getScripts()
                    .get(0);
    		List<String> args = script.getArgs();
    		args.set(0, "UPGRADING");
            args.set(1, version);
    	}
    }
    
    /**
     * Call scripts in order to migrate APEX_REST data in the container. This can be the CDB root container, 
     * a PDB container or a container database which is installed into a non container database. If
     * the value of conName is empty then the database is neither a CDB nor a PDB.
     */
    protected void migrateAPEXRest(Connection conn, boolean isStandaloneMigrate, String conName)
            throws IOException {
        // The elapsed time is measured and reported only in standalone mode. When called from an
        // install, only the install time is logged.
        long migrateTime = 0;
        if (isStandaloneMigrate) {
            log("\n" + InstallerMessages.format("MIGRATE_DATA", 
                    params.get("product.name"), params.get("product.version")));
            migrateTime = System.currentTimeMillis();
        }
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "migrate.apex.rest");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            try {
                for (String team : teams) {
                    Scripts scripts = ScriptXML.getMigrationScripts(clResources, team, params);
                    if (scripts != null
                            && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team + MIGRATE_APEX, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        // log warning only and do not throw exception
                        LOG.warning(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // log migrate time
                if (isStandaloneMigrate) {
                    log(InstallerMessages.format("MIGRATE_COMPLETED",
                            params.get("product.version"), formatElaspedTime(System
                            .currentTimeMillis() - migrateTime)));
                }
                
            } catch(Exception e) {
                // log warning only and do not throw exception
                LOG.warning(InstallerMessages.getString("ERRORMIGRATE"));
            }
        } else { 
            // log warning only and do not throw exception
            LOG.warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /**
     * Call scripts in order to configure PL/SQL Gateway in the container. This can be the CDB root container, 
     * a PDB container or a container database which is installed into a non container database. If
     * the value of conName is empty then the database is neither a CDB nor a PDB.
     */
    protected void configurePlSqlGateway(Connection conn, boolean isStandaloneConfigure, 
            String conName, Map<String, String> configParams) throws IOException {
        long configureTime = 0;
        if (isStandaloneConfigure) {
            configureTime = System.currentTimeMillis();
        }
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "configure.gateway");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            try {
                for (String team : teams) {
                    // Scripts are resolved against configParams rather than the installer params,
                    // so only the keys built by getPlSqlConfigureParams are visible to them.
                    Scripts scripts = ScriptXML.getConfiguredScripts(clResources, team, configParams);
                    if (scripts != null
                            && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team + CONFIGURE_GATEWAY, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        // log warning only and do not throw exception
                        LOG.warning(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // log configure time
                if (isStandaloneConfigure) {
                    log(InstallerMessages.format("CON_CONFIGURE_COMPLETED",
                            configParams.get("product.version"), 
                            formatElaspedTime(System.currentTimeMillis() - configureTime)));
                }
                
            } catch(Exception e) {
                // log warning only and do not throw exception
                LOG.warning(InstallerMessages.format("ERROR_CONFIGURE", configParams.get("gateway.user")));
            }
        } else { 
            // log warning only and do not throw exception
            LOG.warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /**
     * Call scripts in order remove the configured PL/SQL Gateway user in the database. This can 
     * be the CDB root container, a PDB container or a container database which is installed into 
     * a non container database. If the value of conName is empty then the database is neither a 
     * CDB nor a PDB.
     */
    protected void removeConfiguredPlSqlGateway(Connection conn, 
            boolean isStandaloneRemoveConfigure, String conName,
            Map<String, String> configParams) throws IOException {
        long configureTime = 0;
        if (isStandaloneRemoveConfigure) {
            log("\n" + InstallerMessages.getString("REMOVE_CONFIGURED_GATEWAY"));
            configureTime = System.currentTimeMillis();
        }
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "remove.gateway");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            try {
                for (String team : teams) {
                    Scripts scripts = ScriptXML.getRemoveConfiguredScripts(clResources, team, configParams);
                    if (scripts != null
                            && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team + UNCONFIGURE_GATEWAY,
                                conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        // log warning only and do not throw exception
                        LOG.warning(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // log remove_configured time
                if (isStandaloneRemoveConfigure) {
                    log(InstallerMessages.format("CON_UNCONFIGURE_COMPLETED",
                                    configParams.get("product.version"),
                                    formatElaspedTime(System.currentTimeMillis() - configureTime)));
                }

            } catch (Exception e) {
                // log warning only and do not throw exception
                LOG.warning(InstallerMessages
                        .getString("ERROR_REMOVE_CONFIGURE"));
            }
        } else {
            // log warning only and do not throw exception
            LOG.warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /**
     * Call scripts in order to uninstall ORDS in the database. This can be the CDB
     * root container, a PDB container or a container database which is not a
     * container database (non-CDB)
     */
    protected void uninstallORDS(Connection conn, String conName)
            throws IOException {
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName) ? "CON_UNINSTALL"
                : "UNINSTALL_ORDS");
        log(InstallerMessages.format(msgKey, params.get("product.name"),
                conName));
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "uninstall");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long installTime = System.currentTimeMillis();
            try {
                for (String team : teams) {
                    Scripts scripts = ScriptXML.getUninstallScripts(clResources, team, params);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        throw new IOException(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }

                // log uninstall time
                log(InstallerMessages.format("UNINSTALL_COMPLETED", formatElaspedTime(System
                        .currentTimeMillis() - installTime)));
                
                // update container with uninstall completed
                updateContainerCompleted(conName, "uninstall",
                                        params.get("product.version"));

            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /**
     * Call scripts in order to validate ORDS in the database. This can be the CDB
     * root container, a PDB container or a container database which is not a
     * container database (non-CDB)
     */
    protected void validateORDS(Connection conn, String schemaVer, String conName)
            throws IOException {
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName) ? "CON_VALIDATE"
                : "VALIDATE_ORDS");
        log(InstallerMessages.format(msgKey, params.get("product.name"),
                schemaVer, conName));
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "validate");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long installTime = System.currentTimeMillis();
            try {
                for (String team : teams) {
                    Scripts scripts = ScriptXML.getValidateScripts(clResources, team, params);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        throw new IOException(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }

                // log validate time
                log(InstallerMessages.format("VALIDATE_COMPLETED", schemaVer, formatElaspedTime(System
                        .currentTimeMillis() - installTime)));
                
                // update container with validate completed
                updateContainerCompleted(conName, "validate",
                                        params.get("product.version"));
                
            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }
    
    /**
     * Call scripts in order to reset passwords for ORDS internal users. This can be the CDB root 
     * container, a PDB container or a container database which is installed into a non container 
     * database. If the value of conName is empty then the container database is neither a CDB 
     * nor a PDB.
     */

    protected void resetPasswords(Connection conn, String conName)
            throws IOException {
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName) ? "CON_RESET_PASSWORD"
                : "RESET_PASSWORD");
        log(InstallerMessages.format(msgKey, params.get("product.name"),
                conName));
        
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "reset.passwords");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long installTime = System.currentTimeMillis();
            try {
                for (String team : teams) {

                    Scripts scripts = ScriptXML.getResetPasswordScripts(clResources, team, params);
                    if (scripts != null 
                            && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        throw new IOException(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }

                // log reset_password time
                log(InstallerMessages.format("RESET_PASSWORDS_COMPLETED", formatElaspedTime(System
                        .currentTimeMillis() - installTime)));
                
                // update container with reset passwords completed
                updateContainerCompleted(conName, "reset.passwords",
                        params.get("product.version"));

            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    protected void exportOrImportMetadata(Connection conn, String conName,
                                          String processType)
            throws IOException {
        // Any process type beginning with "export." in any case is treated as an export, and
        // everything else is treated as an import. The same processType also selects the team
        // order list.
        String msgKey = (processType.toLowerCase().startsWith("export.") ? "EXPORT_METADATA"
                : "IMPORT_METADATA");
        log(InstallerMessages.format(msgKey, params.get("product.name"),
        params.get("product.version"), conName));

        List<String> teams = TeamOrder.getTeamOrderList(clResources, processType);
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long processTime = System.currentTimeMillis();
            try {
                for (String team : teams) {

                    // get the export or import scripts for the team
                    Scripts scripts = ScriptXML.getExportOrImportScripts(clResources, team, params, processType);
                    if (scripts != null 
                            && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        setupScriptLog(scripts, team, conName);
                        Runner.executeScripts(clResources, conn, scripts);
                    } else {
                        throw new IOException(InstallerMessages.format(
                                "ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }

                // log export or import time
                msgKey = (processType.toLowerCase().startsWith("export.") ? "EXPORT_COMPLETED"
                        : "IMPORT_COMPLETED");
                log(InstallerMessages.format(msgKey,
                params.get("product.name"), params.get("product.version"), 
                formatElaspedTime(System.currentTimeMillis() - processTime)));
                // update container with export or import completed
                updateContainerCompleted(conName, processType, params.get("product.version"));

            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /**
     * Get a JDBC connection to the database based on the contents of the
     * <code>params</code> map. If the <code>bequeath.connect</code> property is
     * <code>TRUE</code> then connect via a bequeath connection, otherwise
     * create a connection with the database URL and sys user credentials. If
     * the <code>use.pdbname</code> property has a value then alter the session to
     * that PDB.
     */
    protected Connection getConnection() throws SQLException {
        OracleConnection conn = null;
        try {
            // Boolean.valueOf is true only for "true" in any case. A missing key therefore means a
            // URL connection is used.
            boolean useBequeathConnect = Boolean.valueOf(params.get("bequeath.connect"));
            if (useBequeathConnect) {
                Properties props = new Properties();
                // This is an OCI bequeath logon as SYSDBA with no user or password. It needs the
                // native OCI driver and a local database.
                props.put("internal_logon", "sysdba");
                conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:oci8:@", props);

                // set current container to pdb (if pdb is specified)
                // otherwise the container will be CDB$ROOT on install
                String pdbName = params.get("use.pdbname");
                if (!NullOrEmpty.nullOrEmpty(pdbName)) {
                    try (Statement stmt = conn.createStatement()) {
                        // The PDB name is double-quoted with embedded quotes doubled, so it is
                        // matched case-sensitively and is passed as a single identifier.
                        stmt.executeUpdate("ALTER SESSION SET CONTAINER = \""
                                + pdbName.replace("\"", "\"\"") + "\"");
                    }
                }
            } else {

                String url = params.get("db.url");
                String moniker = params.get("conn.factory.type");
                // conn.factory.type must be present and must name a ConnectionFactoryType
                // constant. Otherwise this throws NullPointerException or
                // IllegalArgumentException, which the SQLException handler does not catch.
                ConnectionFactoryType connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
                Properties props = new Properties();

                String user = params.get("sys.user");
                String passwd = params.get("sys.password");
                // A password with a leading "@" is passed, without the "@", through
                // Passwords.comingIn. Any other password is used as given.
                if (!NullOrEmpty.nullOrEmpty(passwd) && passwd.startsWith("@")) {
                    passwd = Passwords
                            .comingIn(passwd.substring(1));
                }

                ConnectionFactory connFactory = ConnectionFactory.builder()
                        .factoryType(connFactType.factoryType())
                        .user(user, passwd).url(url).properties(props)
                        .build();
                conn = (OracleConnection) connFactory.getConnection();
            }
            // Auto-commit is off on every returned connection, so callers own commit and rollback.
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            LOG.severe(e.getMessage());
            // On failure the partly opened connection is closed before the exception is rethrown,
            // so no connection leaks to the caller.
            Closeables.close(conn);
            throw e;
        }
    }
    
    /**
     * Set the value of the <code>cdb.install</code> property. When set to
     * <code>TRUE</code> then ORDS will be installed with a CDB root container.
     */
    protected void setCDBProcessParam(boolean value) {
        // The value is stored as "TRUE" or "FALSE" to match the uppercase form the scripts expect.
        // The same flag enables completion tracking in updateContainerCompleted.
        params.put("cdb.install", Boolean.toString(value).toUpperCase());
        includeRestart = value;
    }

    protected void setupScriptLog(Scripts scripts, String team, String name) 
            throws Exception {
        if (!NullOrEmpty.nullOrEmpty(params.get("log.folder"))) {
            scripts.setLogPath(LogFolder.getLogFolder(params.get("log.folder")));
        } else {
            scripts.setLogPath(LogFolder.getLogFolder(war));
        }
        
        // An empty name gives a log named after the team alone. Otherwise the log is team_name,
        // for example core_PDB1.
        String logName = (!NullOrEmpty.nullOrEmpty(name) ? team + "_" + name
                : team);
        
        scripts.setLogName(params.get("installer"), logName);
    }

    private void writeLog(BufferedOutputStream bos, String msg) throws Exception {
        String fullMsg = InstallerMessages.format("LOG_INFO_MSG", msg) + "\n";
        // Messages are written as UTF-8 regardless of the platform default charset.
        bos.write(fullMsg.getBytes("UTF-8"));
    }
    
    protected void updateContainerCompleted(String conName, String processType, String version) {
        
        // Completion is recorded only when setCDBProcessParam(true) was called. For example, after
        // a root install and a PDB upgrade the string reads
        // "CDB$ROOT^install^<version>|PDB1^upgrade^<version>".
        if (includeRestart) {
             /*
              * record the container and current process completed, delimited by | between
              * containers and ^ between fields
              *
              * example of the string: "CDB$ROOT^install^18.1.5.21.2|PDB1^upgrade^18.1.0.89.1"
              */
             if (conCompleted == null) {
                 // Created lazily on first use, so conCompleted stays null until a process
                 // completes with includeRestart set.
                 conCompleted = new StringBuilder();
             }
             
             // The separator goes before every entry except the first, so there is never a leading
             // or trailing |.
             if (conCompleted.length() != 0) {
                 conCompleted.append("|");
             }
             
             // A null conName is appended as the text "null" by StringBuilder, so a non-container
             // database still produces three fields.
             conCompleted.append(conName).append("^")
                         .append(processType).append("^");
             
             if (!NullOrEmpty.nullOrEmpty(version)) {
                 conCompleted.append(version);
             } else {
                 // An empty version is written as NULL_STR so each entry keeps exactly three
                 // ^-separated fields.
                 conCompleted.append(NULL_STR);
             }
         }
    }
    
    /*
     * Reduce the logging of the script runner and DBUtil.
     */
    protected void setLogLevel() {
        Logger.getLogger("oracle.dbtools.raptor.newscriptrunner").setLevel(Level.SEVERE);
        Logger.getLogger("oracle.dbtools.db.DBUtil").setLevel(Level.WARNING);
    }
    
    /**
     * Return the elapsed time as a formatted string.
     */
    protected String formatElaspedTime(long elapsedMillis) {
        // Worked example: 90061234 ms gives elapsedSeconds 90061 and mills 234, then days 1, hours
        // 1, minutes 1 and seconds 1, formatted as "1 Days 01:01:01.234".
        long elapsedSeconds = (long) elapsedMillis/1000;
        long mills = elapsedMillis % 1000;

        // The divisions are already integer divisions on longs, so Math.floor changes nothing
        // here. hours is total hours minus whole days, which keeps it in the range 0 to 23.
        long days = (long) Math.floor(elapsedSeconds/3600/24);
        long hours = (long) Math.floor(elapsedSeconds/3600) - (24*days);
        long minutes = (long) Math.floor((elapsedSeconds % 3600)/60);
        long seconds = (long) Math.floor(elapsedSeconds % 60);

        if (days > 0) {
            // %n appends the platform line separator, so every returned string ends with a space
            // and a newline.
            return String.format("%d Days %02d:%02d:%02d.%03d %n", days, hours, minutes, seconds, mills);
        } else {
            return String.format("%02d:%02d:%02d.%03d %n", hours, minutes, seconds, mills);
        }
    }
    
    protected boolean isMigrate(String conName) {
        boolean migrate = Boolean.valueOf(params.get("migrate.apex.rest"));
        // APEX_REST migration is never run in CDB$ROOT or PDB$SEED, even when requested.
        if (migrate && !NullOrEmpty.nullOrEmpty(conName)
                && (conName.equals("CDB$ROOT")
                        || conName.equals("PDB$SEED"))) {
            return false;
        }
        return migrate;
    }

    protected boolean isConfigurePlSqlGateway(String conName) {
        // The gateway is never configured in CDB$ROOT or PDB$SEED. Elsewhere it requires both a
        // gateway user and the exact mode "proxied".
        if (!NullOrEmpty.nullOrEmpty(conName)
            && (conName.equals("CDB$ROOT")
            || conName.equals("PDB$SEED"))) {
                return false;
        }

        boolean configure = (!NullOrEmpty.nullOrEmpty(params.get("gateway.user"))
                && "proxied".equals(params.get("plsql.gateway.mode")));

        if (configure) {
            return true;
        }
        return false;
    }

    protected boolean isRemoveConfiguredPlSqlGateway(String conName) {
        if (!NullOrEmpty.nullOrEmpty(conName) && (conName.equals("CDB$ROOT")
                || conName.equals("PDB$SEED"))) {
            return false;
        }

        // Removal applies only when a gateway user is set and the mode is exactly "direct" or
        // "disabled". Any other mode, including a missing one, leaves the configuration alone.
        boolean doNotConfigure = (!NullOrEmpty.nullOrEmpty(params.get("gateway.user")) && 
                ("direct".equals(params.get("plsql.gateway.mode"))
                || "disabled".equals(params.get("plsql.gateway.mode"))));

        if (doNotConfigure) {
            return true;
        } 
        return false;
    }

    /*
     * Set the pdb_lockdown parameter to blank and remember the currently set
     * lockdown profile if it is set. This is skipped only if the pdb.disable.lockdown
     * parameter is set to false.
     * eg alter session set pdb_lockdown = ''
     * 
     * Assumes the current container as already been set
     * 
     * 
     * @param in - Connection  The current connection
     * @param in - The container name - may be null
     * 
     * @returns - void
     * 
     */
    protected void checkDisablePdbLockDown(Connection conn, String conName) throws Exception {
        if (conn == null || conn.isClosed()) {
            // no usable connection, nothing to do
            return;
        }

        // in case any reuse reset all the flags
        profileName = null;
        isDisabledPdbLockDown = false;

        // Check to see if we want to disable any pdb_lockdown
        if (params.containsKey("pdb.disable.lockdown")) {
            String disableLockdown = params.get("pdb.disable.lockdown");
            // Only the exact lowercase value "false" skips the step. Any other value, an empty
            // value or a missing key all lead to the lockdown being cleared.
            if (!NullOrEmpty.nullOrEmpty(disableLockdown) && disableLockdown.equals("false")) {
                // don't disable the lockdown profile and return
                return;
            }
        }

        // check db release is valid for pdb_lockdown (12.2 or later)
        if (isDb122orLater(conn)) {
            // open up a query statement and return pdb_lockdown parameter name and its current value
            try (Statement query = conn.createStatement();
                    ResultSet rs = query.executeQuery("select upper(name), value from v$parameter"
                        +" where upper(name) = 'PDB_LOCKDOWN'")) {

                // check we what we get back
                if (rs.next()) {
                    String paramKey = rs.getString(1);
                    if (!NullOrEmpty.nullOrEmpty(paramKey) && paramKey.equals("PDB_LOCKDOWN")) {
                        // ok pdb_lockdown is a parameter so it was returned by the query
                        // check to see if there is an value associated with it and if so store
                        // its current profile name and set it to blank
                        profileName = rs.getString(2);
                        // The lockdown is cleared only when a profile is actually set, so
                        // isDisabledPdbLockDown is true only when there is something to restore
                        // later.
                        if (!NullOrEmpty.nullOrEmpty(profileName)) {
                            try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
                                alterStmt.executeUpdate("ALTER SESSION SET PDB_LOCKDOWN = ''");
                                // The flag is set only after the ALTER succeeds. If the statement
                                // throws, checkEnablePdbLockDown does nothing, although
                                // profileName is already populated.
                                isDisabledPdbLockDown = true;

                            }
                            // write out that pdb_lockdown has been set to "'" for the specified profile name
                            if (!NullOrEmpty.nullOrEmpty(conName)) {
                                log(InstallerMessages.format("DISABLE_CON_LOCKDOWN", conName, profileName) + "\n");
                            } else {
                                log(InstallerMessages.format("DISABLE_LOCKDOWN", profileName) + "\n");
                            }
                        }
                    }
                }
            }
        }
    }
    /*
     * Set the pdb_lockdown to the current profile name that it was set to prior to a
     * call to checkDisablePdbLockDown
     * Eg ALTER SESSION SET PDB_LOCKDOWN = <PROFILE NAME>
     * 
     * Assumes the current container as already been set
     * 
     * @param in - Connection  The current connection
     * @param in - The container name - may be null
     * 
     * @returns - void
     */
    protected void checkEnablePdbLockDown(Connection conn, String conName) throws Exception {
        // This does nothing unless checkDisablePdbLockDown cleared a profile on this instance. It
        // must therefore run on the same connection and container, after that call.
        if (conn == null || conn.isClosed() || !isDisabledPdbLockDown 
                || NullOrEmpty.nullOrEmpty(profileName)) {
            // nothing to do return
            return;
        }
        // set the pdb_lockdown parameter to the profile name that it was previously set to
        try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
            // The profile name is appended without quoting, so it must be a valid unquoted
            // identifier for the ALTER SESSION to succeed.
            alterStmt.executeUpdate(ALTER_SESSION_SET_PDB_LOCKDOWN + profileName);
                        
            if (!NullOrEmpty.nullOrEmpty(conName)) {
                log(InstallerMessages.format("ENABLE_CON_LOCKDOWN", conName, profileName) + "\n");
            } else {
                log(InstallerMessages.format("ENABLE_LOCKDOWN", profileName) + "\n");
            }
            // reset flags
            isDisabledPdbLockDown = false;
            profileName = null;
        }
    }
    /*
     * Check that the db release is 12.2 or above
     *
     * @param in - Connection  The current connection
     * 
     * @returns - true or false
     */
    protected boolean isDb122orLater(Connection conn) throws SQLException {
        // The release is queried once and cached in the fields. A value of 0 means it has not been
        // read yet, so the database is asked again on the next call.
        if (dbRelease != 0) {
            return checkValidDBPdbLockDown();
        }
        try (CallableStatement callStmt = conn.prepareCall(
                "begin ? := SYS.DBMS_DB_VERSION.VERSION; ? := SYS.DBMS_DB_VERSION.RELEASE; end;")) {
            callStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            callStmt.registerOutParameter(2, java.sql.Types.INTEGER);
            callStmt.execute();
            // retrieve the version and release number
            dbRelease = callStmt.getInt(1);
            dbRelMjr = callStmt.getInt(2);
        }
        return checkValidDBPdbLockDown();
    }

    private boolean checkValidDBPdbLockDown() {
        // Check to see if db version is 12.2 or above where pdb_lockdown parameter was supported
        if ((dbRelease < 12) || ((dbRelease == 12) && (dbRelMjr < 2))) {
            // pdb_lockdown not a parameter in db versions <= 12.1
            return false;
        }
        // db version is 12.2 or later
        return true;    
    }
    
    /**
     * Get the <code>reset.passwords</code> parameter.
     */
    protected boolean isResetPasswords() {
        return Boolean.valueOf(params.get("reset.passwords"));
    }

    /**
     * Output goes to the console when one is attached, and to the info log otherwise.
     */
    private void log(String msg) {
        if (isConsoleAvail) {
            LOG.console(msg);
        } else {
            LOG.info(msg);
        }
    }

    protected void checkUninstallParams() {
        String user = params.get("sys.user");
        // Only a user that normalises to SYSASSYSDBA, with spaces removed and in any case, forces
        // use.oraclescript.param to "true". Any other SYS-prefixed user is left unchanged.
        if (!NullOrEmpty.nullOrEmpty(user) && user.trim().toUpperCase().startsWith("SYS")) {
            user = user.trim().replaceAll(" ", "").toUpperCase();
            String sysuser = SYS_AS_SYSDBA.replaceAll(" ", "");

            if (sysuser.equals(user)) {
                boolean isOracleScriptEnabled = Boolean.valueOf(params.get("use.oraclescript.param"));
                if (!isOracleScriptEnabled) {
                    params.put("use.oraclescript.param", "true");
                }
            }
        }
    }

    /*
     * Parse  String into a Map with container names as keys and String[]
     * values. String[] values comes from the string of format 
     * configuretype^gatewayuser^gatewaymode referring to name:values[default]
     * 
     * Eg configuretype^gatewayuser^gatewaymode_indicator
     * process^ORDS_PUBLIC_USER[ORDS_PUBLIC_USER]^proxied[proxied]
     * 
     * Note. gatewayinfo is not validated
     * 
     * @param  string of the format 
     * name^configuretype^gatewayuser^gatewaymode|..
     *
     * @returns Map<String, String[]> Map containing a string array of the parsed string
     * with local
     */
    protected Map<String, String[]> getGatwayInfo(String gatewayInfo) throws Exception {
        Map<String, String[]> containers = new LinkedHashMap<String, String[]>();
        String gatewayStr = gatewayInfo;

        LOG.fine("gatewayInfo: " + gatewayStr);
        // A null or empty string returns an empty map rather than throwing.
        if (!NullOrEmpty.nullOrEmpty(gatewayStr)) {
            // format of str process^ORDS_PUBLIC_USER[ORDS_PUBLIC_USER]^proxied[proxied]
            // There may be more than on container in the string seperated by |
            String conSeparator = "\\^";
            String conDelimiter = "\\|";
            // String.split takes a regex, so | and ^ are escaped. Trailing empty entries are
            // dropped, and an input such as "||" yields an array of one empty string whose split
            // then fails at the index lookups below.
            String[] containerLst = gatewayStr.split(conDelimiter);
            for (String container : containerLst) {

                // split using conSeparator
                String[] info = container.split(conSeparator);
                String name = info[0]; 

                // store gateway info in a 3 element string array
                // which will contain the following order
                // configuretype^gatewayuser^gatewaymode_indicator
                String[] gwInfo = new String[3];
                // Element 0 of each ^-split entry is the container name, so each gateway field
                // sits one position later than its slot in gwInfo. An entry with fewer than four
                // fields throws ArrayIndexOutOfBoundsException here; fields beyond the fourth are
                // ignored.
                gwInfo[PROCESS_NDX] = info[PROCESS_NDX+1];
                gwInfo[GATEWAY_USER_NDX] = info[GATEWAY_USER_NDX+1];
                gwInfo[GATEWAY_MODE_NDX] = info[GATEWAY_MODE_NDX+1];

                LOG.fine("getGatwayInfo, name = " + name
                        + " configureType =" + gwInfo[PROCESS_NDX]
                        + " gatewayUser =" + gwInfo[GATEWAY_USER_NDX]
                        + " gatewayMode =" + gwInfo[GATEWAY_MODE_NDX]);

                // A LinkedHashMap keeps containers in the order they appear in the string. A
                // repeated container name replaces the earlier entry but keeps its original
                // position.
                containers.put(name, gwInfo);
            }
        }
        LOG.fine("Total containers: " + containers.size());
        return containers;
    }

    protected Map<String, String> getPlSqlConfigureParams(String gatewayUser, String configureType) {
        // Both branches build the same map, and the configure type is passed through as
        // "installer".
        if ("configure.gateway".equals(configureType)) {
            return Immutables.maps().builder()
            .add("gateway.user", gatewayUser)
            .add("user.name.public", params.get("runtime.user"))
            .add("product.version", params.get("product.version"))
            .add("installer", configureType)
            .build();
        } else {
            return Immutables.maps().builder()
            .add("gateway.user", gatewayUser)
            .add("user.name.public", params.get("runtime.user"))
            .add("product.version", params.get("product.version"))
            .add("installer", configureType)
            .build();
        }
    }

    // true if a console is available; this determines whether to log using LOG.console()
    protected final boolean isConsoleAvail = System.console() != null;

    protected StringBuilder conCompleted = null;
    protected boolean includeRestart;

    private static final Log LOG = Log.get(LegacyInstallerBase.class);
    private static final String  MIGRATE_APEX = "_migrate_apex";
    private static final String  CONFIGURE_GATEWAY = "_configure_gateway";
    private static final String  UNCONFIGURE_GATEWAY = "_remove_configured_gateway";
    protected static final String  NULL_STR = "null";
    private static final String  CORE = "core";
    private static final String ALTER_SESSION_SET_PDB_LOCKDOWN = 
            "ALTER SESSION SET PDB_LOCKDOWN = ";
    private static final String SYS_AS_SYSDBA = "SYS AS SYSDBA";
    private final ClassLoaderResources clResources;
    
    // Private member variables for PDB_LOCKDOWN
    private String profileName = null;
    private boolean isDisabledPdbLockDown = false;
    private int dbRelease = 0;
    private int dbRelMjr = 0;
}
