/*
 * Runs the installer's database processes: install, upgrade, data migration, gateway configure and
 * remove, uninstall, repair, password reset, and metadata export or import. Each process asks
 * TeamOrder for an ordered list of team names under a process key, loads each team's Scripts
 * through ScriptXML, and runs them with InstallerRunner on one shared JDBC connection, writing
 * output to the caller's BufferedOutputStream through the shared InstallerLog. Each process notes
 * a start time and ends in completedProcess, which logs a message with the elapsed time. Helpers
 * open the connection with autocommit off, clear and later restore the session PDB_LOCKDOWN
 * (checkEnablePdbLockDown reads the map that checkDisablePdbLockDown returns), and build or parse
 * parameter maps.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

public class InstallerBase {
    /**
     * Shared log used by every process. It writes headers and lines into the caller's stream and
     * also exposes the plain logger through log().
     */
    protected final InstallerLog installerLog;
    /**
     * The single resource provider passed to every TeamOrder, ScriptXML, UpgradeVersionsXML and
     * InstallerRunner call, so team lists and scripts all resolve from the same class loader
     * resources.
     */
    private final ClassLoaderResources clResources = new ClassLoaderResourcesProvider();

    /**
     * Positions in the three-element arrays built by getGatwayInfo: index 0 holds the configure
     * type, 1 the gateway user and 2 the gateway mode.
     */
    protected static final int GATEWAY_USER_NDX = 1;
    protected static final int GATEWAY_MODE_NDX = 2;
    protected static final int PROCESS_NDX = 0;
    /**
     * Keys of the map returned by checkDisablePdbLockDown and read back by checkEnablePdbLockDown.
     */
    protected static final String DISABLE_PDB_LOCKDOWN = "disable.pdb.lockdown";
    protected static final String NULL_STR = "null";
    protected static final String PROFILE_NAME = "profile.name";
    /**
     * Prefix for restoring a lockdown profile. The profile name is appended unquoted.
     */
    private static final String ALTER_SESSION_SET_PDB_LOCKDOWN = "ALTER SESSION SET PDB_LOCKDOWN = ";
    /**
     * Name of the only team that install runs when installCommonUserOnly is set.
     */
    private static final String CORE = "core";
    /**
     * Compared with spaces removed ("SYSASSYSDBA") against a user name normalized the same way in
     * checkUninstallParams.
     */
    private static final String SYS_AS_SYSDBA = "SYS AS SYSDBA";


    /**
     * Builds the shared InstallerLog for the given log folder and process type. Any failure from
     * the builder propagates out of the constructor.
     */
    InstallerBase(Log log, String processType, String logFldr) throws Exception {
        installerLog = InstallerLog.builder(log)
            .logFolder(logFldr)
            .processType(processType)
            .build();
    }


    /* install process */
    protected void install(Map<String, String> params,
        Connection conn,
        String conName,
        boolean installCommonUserOnly,
        BufferedOutputStream bos) throws IOException {
        // Logs the start message with product name, product version and container name before any
        // team lookup, so it appears even when the team list turns out to be empty.
        log(InstallerMessages.format("CON_INSTALL",
            params.get("product.name"),
            params.get("product.version"), conName));
        // Team order for the "install" key decides which teams run and in what order. An empty or
        // null list ends in the ERRORTEAMFOLDER IOException below.
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "install");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            // Start time in milliseconds, later passed to completedProcess to compute the elapsed
            // time.
            long installTime = Clock.systemDefaultZone().millis();
            try {
                for (String team : teams) {
                    // With installCommonUserOnly set, every team except "core" is skipped. The
                    // same flag is also passed to ScriptXML so the core team's script selection
                    // can differ.
                    if (installCommonUserOnly && !CORE.equals(team)) {
                        continue;
                    }
                    // get all the scripts for a team
                    Scripts scripts = ScriptXML.getInstallScripts(clResources, team, params, installCommonUserOnly);
                    // A team with no script list, or an empty one, aborts the whole install with
                    // ERRORSCRIPTINFO. Teams that already ran are not undone here.
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        installerLog.logSubHeader(bos, conName,
                            params.get("db.version"), team);
                        // run all the scripts in the team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO",
                            scripts.getFolder()));
                    }
                }
                // Migration runs only after every install team has finished. isMigrate returns
                // false for the root and seed containers even when migrate.apex.rest is true.
                if (isMigrate(params, conName))
                    migrateAPEXRest(params, conn, conName, bos);

                // Completed install process 
                completedProcess(bos, conName, "install", params.get("product.version"), 
                    installTime, "CLI_INSTALL_COMPLETED");
            } catch (Exception e) {
                // IOExceptions pass through unchanged and any other exception is wrapped, so
                // callers only need to handle IOException.
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException(e);
            }
        } else {
            // No teams were found for "install", so nothing was run.
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /* upgrade process */
    protected void upgrade(Map<String, String> params,
        Connection conn,
        String schemaVer,
        String conName,
        boolean includeCommonScript,
        BufferedOutputStream bos) throws Exception {
        // Both versions must be present before they are compared. Each missing value raises an
        // InstallerException naming the missing one.
        String productVer = params.get("product.version");
        if (NullOrEmpty.nullOrEmpty(schemaVer)) {
            throw new InstallerException(InstallerMessages.get("ERROR_MISSING_SCHEMA_VER"));
        }
        if (NullOrEmpty.nullOrEmpty(productVer)) {
            throw new InstallerException(InstallerMessages.get("ERROR_MISSING_PROD_VER"));
        }
        // The upgrade runs only when the schema version is earlier than the product version.
        // Otherwise the method returns without logging, running scripts or writing a completion
        // message.
        if (VersionFormat.isEarlierVersion(schemaVer, productVer)) {
            installerLog.logDbNameHeader(bos, conName, params.get("db.version"));
            log(InstallerMessages.format("CON_UPGRADE",
                params.get("product.name"),
                schemaVer, productVer, conName));
            // The init parameters are the caller's map plus current.version set to the schema
            // version, which UpgradeVersionsXML uses to choose the version folders still to apply.
            ImmutableMap.Builder<String, String> initScriptParams =  Immutables.maps().builder();
            initScriptParams.add(params).add("current.version", schemaVer);

            UpgradeVersionsXML upgradeVer = UpgradeVersionsXML.getUpgradeVersions(clResources, 
                initScriptParams.build(), schemaVer);
            // Maps each upgrade version to its list of team folder paths. The loop below runs them
            // in the map's iteration order.
            Map<String, List<String>> versionFolders = upgradeVer.getVersionFolders();
            // Start time for the elapsed value written by completedProcess.
            long upgradeTime = Clock.systemDefaultZone().millis();
            try {
                Scripts upgradeScripts = upgradeVer.getInitialScripts();
                try {
                    installerLog.writeLog(bos, "Upgrade intialize");
                    // The initial scripts are skipped in CDB$ROOT. Root only receives the common
                    // scripts further down.
                    if (!"CDB$ROOT".equals(conName))
                        InstallerRunner.builder(installerLog, upgradeScripts)
                        .build()
                        .executeScripts(clResources, conn, bos);
                    // upgrade version folders
                    if (!NullOrEmpty.nullOrEmpty(versionFolders)) {
                        // Keeps the version of the folder being processed, so the log lines and
                        // the version-update scripts after its teams use that number.
                        String upgradeVersion = null;
                        for (String versionNum : versionFolders.keySet()) {
                            upgradeVersion = versionNum;
                            List<String> teamFolders = versionFolders.get(versionNum);
                            for (String teamPath : teamFolders) {
                                // check if the common scripts should run
                                if (isProcessCommonScript(params, includeCommonScript)) {
                                    ImmutableMap.Builder<String, String> commonScriptParams = Immutables.maps().builder();
                                    commonScriptParams.add(params)
                                        .add("use.oraclescript.param", "TRUE");
                                    Scripts commonScripts = ScriptXML.getUpgradeScripts(clResources, teamPath,
                                        commonScriptParams.build(), true);
                                    if (commonScripts != null) {
                                        installerLog.writeLog(bos,
                                            "Upgrade version: " + upgradeVersion 
                                            + " teamPath: " + teamPath + " using upgrade_common.xml");
                                        InstallerRunner.builder(installerLog, commonScripts)
                                            .build()
                                            .executeScripts(clResources, conn, bos);
                                    }
                                }
                                // In CDB$ROOT only the common scripts run for each team path. The
                                // team's regular upgrade scripts are skipped.
                                if ("CDB$ROOT".equals(conName))
                                    continue;

                                // get all the scripts for a team
                                Scripts scripts = ScriptXML.getUpgradeScripts(clResources, teamPath, params, false);

                                installerLog.writeLog(bos, "Upgrade version: " + upgradeVersion 
                                    + " teamPath: " + teamPath);

                                // run all the scripts in the team
                                InstallerRunner.builder(installerLog, scripts)
                                    .build()
                                    .executeScripts(clResources, conn, bos);
                            }
                            // Do not update version in root container
                            if (!"CDB$ROOT".equals(conName)) {
                                // After each version's teams run, the version-update scripts are
                                // stamped and run. For example, with versions 23.1 then 23.2, the
                                // first script's first two arguments become "UPGRADING","23.1" and
                                // later "UPGRADING","23.2", so a failure leaves the last completed
                                // version recorded.
                                upgradeScripts = upgradeVer.getUpdateVersionScripts();
                                setVersionNumber(upgradeScripts, upgradeVersion);
                                InstallerRunner.builder(installerLog, upgradeScripts)
                                    .build()
                                    .executeScripts(clResources, conn, bos);
                            }
                        }
                    }
                    // Do not update version in root container
                    if (!"CDB$ROOT".equals(conName)) {
                        // The final scripts run once, after all version folders, and again only
                        // outside CDB$ROOT.
                        upgradeScripts = upgradeVer.getFinalScripts();
                        installerLog.writeLog(bos, "Upgrade status");
                        InstallerRunner.builder(installerLog, upgradeScripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    }
                    installerLog.writeLog(bos, "Upgrade complete");
                    // Completed upgrade process   
                    String prodVersion = ("CDB$ROOT".equals(conName)) 
                        ? params.get("product.version") 
                        : getSchemaVersion(conn);
                    completedProcess(bos, conName, "upgrade", prodVersion, 
                        upgradeTime, "CLI_UPGRADE_COMPLETED");
                } finally {
                    // Flushed in finally so that output from scripts that already ran reaches the
                    // stream even when a later step throws.
                    bos.flush();
                }
            } catch (Exception e) {
                // Same exception funnel as install: IOException is rethrown as is and anything
                // else is wrapped.
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException(e);
            }
        }
    }


    /* migrate Oracle APEX and ORDS data */
    protected void migrateAPEXRest(Map<String, String> params,
        Connection conn,
        String conName,
        BufferedOutputStream bos) throws IOException {
        // Start time for the migration's own completion message, separate from the install timing.
        long migrateTime = Clock.systemDefaultZone().millis();
        log(InstallerMessages.format("MIGRATE_DATA",
            params.get("product.name"),
            params.get("product.version")));
        // Migration teams come from the "migrate.apex.rest" team order.
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "migrate.apex.rest");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            try {                
                for (String team : teams) {
                    // get migration scripts for a team
                    Scripts scripts = ScriptXML.getMigrationScripts(clResources, team, params);
                    // The database header is written once per team that has scripts, just before
                    // those scripts run.
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        installerLog.logDbNameHeader(bos, conName, params.get("db.version"));
                        // run migration scripts for a team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        // Unlike install, a team without scripts only produces a warning, and the
                        // next team still runs.
                        installerLog.log()
                            .warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // Reached only when every team finished without an exception. Its
                // "migrate.apex.rest" type uses the message format that includes the version.
                completedProcess(bos, conName, "migrate.apex.rest", params.get("product.version"), 
                    migrateTime, "CLI_MIGRATE_COMPLETED");
            } catch (Exception e) {
                // Any failure during migration is logged only as a warning and is not rethrown, so
                // the calling install continues to its own completion message.
                installerLog.log().warning(InstallerMessages.getString("ERRORMIGRATE"));
            }
        } else {
            installerLog.log().warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /* configure PL/SQL Gateway */
    protected void configurePlSqlGateway(Connection conn,
        String conName,
        Map<String, String> configParams,
        BufferedOutputStream bos,
        String dbVersion) throws IOException {
        // Start time for the gateway configuration's completion message.
        long configureTime = Clock.systemDefaultZone().millis();
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "configure.gateway");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            try {
                for (String team : teams) { 
                    // get configure scripts for a team
                    Scripts scripts = ScriptXML.getConfiguredScripts(clResources, team, configParams);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        // The database version comes from a separate argument, because
                        // configParams holds no db.version entry.
                        installerLog.logDbNameHeader(bos, conName, dbVersion);
                        // run configure scripts for a team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        installerLog.log()
                            .warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // The product version in the message comes from configParams, which copies it from
                // the full parameters.
                completedProcess(bos, conName, "configure.gateway", configParams.get("product.version"), 
                    configureTime, "CLI_CONFIGURE_COMPLETED");
            } catch (Exception e) {
                // Failures are reduced to a warning that names the gateway user from configParams.
                // Nothing is rethrown to the caller.
                installerLog.log().warning(InstallerMessages
                    .format("ERROR_CONFIGURE", configParams.get("gateway.user")));
            }
        } else {
            installerLog.log().warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }


    /* remove PL/SQL Gateway configured for a schema */ 
    protected void removeConfiguredPlSqlGateway(Connection conn,
        String conName,
        Map<String, String> configParams,
        BufferedOutputStream bos,
        String dbVersion) throws IOException {
        // Start time for the removal's completion message.
        long configureTime = Clock.systemDefaultZone().millis();
        // Logs the start of gateway removal before the team lookup.
        log(InstallerMessages.getString("REMOVE_CONFIGURED_GATEWAY"));
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "remove.gateway");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            try {
                for (String team : teams) {
                    // get configure scripts for a team
                    Scripts scripts = ScriptXML.getRemoveConfiguredScripts(clResources, team, configParams);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        installerLog.logDbNameHeader(bos, conName, dbVersion);
                        // run configure scripts for a team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        installerLog.log()
                            .warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // The "remove.gateway" type falls into the default branch of completedProcess, so
                // the message includes the product version.
                completedProcess(bos, conName, "remove.gateway", configParams.get("product.version"), 
                    configureTime, "CLI_UNCONFIGURE_COMPLETED");
            } catch (Exception e) {
                // Any failure is logged as a warning and swallowed, so the caller keeps going.
                installerLog.log().warning(InstallerMessages.getString("ERROR_REMOVE_CONFIGURE"));
            }
        } else {
            installerLog.log().warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }


    /* uninstall ORDS and Oracle APEX objects */
    protected void uninstall(Map<String, String> params,
        Connection conn,
        String conName,
        BufferedOutputStream bos) throws IOException {
        // Logs the start of uninstall with product and container names, before the team lookup.
        log(InstallerMessages.format("CON_UNINSTALL", 
            params.get("product.name"), conName));
        // Uninstall teams come from the "uninstall" team order. An empty order raises
        // ERRORTEAMFOLDER below.
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "uninstall");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long processTime = Clock.systemDefaultZone().millis();
            try {
                for (String team : teams) {
                    // get all the scripts for a team
                    Scripts scripts = ScriptXML.getUninstallScripts(clResources, team, params);
                    // As in install, a team without scripts stops the uninstall with an
                    // IOException.
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        installerLog.logDbNameHeader(bos, conName, params.get("db.version"));                           
                        // run all the scripts in the team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);  
                    } else {
                        throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // Completed uninstall
                completedProcess(bos, conName, "uninstall", params.get("product.version"), 
                    processTime, "CLI_UNINSTALL_COMPLETED");
            } catch (Exception e) {
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException(e);
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /* repair database and ORDS objects */
    protected void repair(Map<String, String> params,
        Connection conn,
        String schemaVer,
        String conName,
        BufferedOutputStream bos) throws IOException {
        // The container-specific message is chosen only when a container name is present. Both
        // message forms get the same three arguments.
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName)) ? "CON_VALIDATE" : "VALIDATE_ORDS";
        log(InstallerMessages.format(msgKey, params.get("product.name"), 
            schemaVer, conName));
        // Repair reuses the "validate" team order and the validate scripts. The same "validate"
        // name is also the process type given to completedProcess.
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "validate");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long processTime = Clock.systemDefaultZone().millis();
            try {
                for (String team : teams) {
                    // get all the scripts for a team
                    Scripts scripts = ScriptXML.getValidateScripts(clResources, team, params);
                    // A team with no validate scripts ends the repair with an IOException.
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        installerLog.logDbNameHeader(bos, conName, params.get("db.version"));
                        // run all the validate scripts in the team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // Completed repair process
                completedProcess(bos, conName, "validate", params.get("product.version"), 
                    processTime, "CLI_REPAIR_COMPLETED");
            } catch (Exception e) {
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException(e);
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /* reset user passwords */
    protected void resetPasswords(Map<String, String> params,
        Connection conn,
        String conName,
        BufferedOutputStream bos) throws IOException {
        // Message key depends on whether a container name was given, the same pattern as repair.
        String msgKey = (!NullOrEmpty.nullOrEmpty(conName)) ? "CON_RESET_PASSWORD" : "RESET_PASSWORD";
        log(InstallerMessages.format(msgKey, 
            params.get("product.name"), conName));
        // Teams come from the "reset.passwords" order.
        List<String> teams = TeamOrder.getTeamOrderList(clResources, "reset.passwords");
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long processTime = Clock.systemDefaultZone().millis();
            try {
                for (String team : teams) {
                    // get reset.password scripts for a team
                    Scripts scripts = ScriptXML.getResetPasswordScripts(clResources, team, params);
                    // Unlike the other processes, no database header is written before each team's
                    // scripts.
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        // run reset password scripts for a team
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // Completed reset password process
                completedProcess(bos, conName, "reset.passwords", params.get("product.version"), 
                    processTime, "CLI_RESET_PASSWORDS_COMPLETED");
            } catch (Exception e) {
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException(e);
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }

    /* export or import ORDS metadata */
    protected void exportOrImportMetadata(Map<String, String> params,
        Connection conn,
        String conName,
        String processType,
        BufferedOutputStream bos) throws IOException {
        // Any processType other than "export.snapshot" is treated as an import when choosing the
        // log and completion messages.
        String msgKey = ("export.snapshot".equals(processType)) 
            ? "EXPORT_METADATA" : "IMPORT_METADATA";
        log(InstallerMessages.format(msgKey,
            params.get("product.name"), params.get("product.version"), conName));
        // The process type also serves as the team order key and as the script selector passed to
        // ScriptXML.
        List<String> teams = TeamOrder.getTeamOrderList(clResources, processType);
        if (!NullOrEmpty.nullOrEmpty(teams)) {
            long processTime = Clock.systemDefaultZone().millis();
            try {
                for (String team : teams) {
                    // get metadata scripts for a team
                    Scripts scripts = ScriptXML.getExportOrImportScripts(clResources, team, params, processType);
                    // A team with no metadata scripts stops the export or import with an
                    // IOException.
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                        InstallerRunner.builder(installerLog, scripts)
                            .build()
                            .executeScripts(clResources, conn, bos);
                    } else {
                        throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // Completed export or import metadata process
                msgKey = ("export.snapshot".equals(processType)) 
                    ? "CLI_EXPORT_COMPLETED" : "CLI_IMPORT_COMPLETED";
                completedProcess(bos, conName, processType, params.get("product.version"), 
                    processTime, msgKey);
            } catch (Exception e) {
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException(e);
            }
        } else {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
    }
    

    /**
     * Get connection and set autocommit to false
     * @param params parameters
     * @return oracle connection
     * @throws SQLException
     */
    protected Connection getConnection(Map<String, String> params) throws SQLException {
        // Kept outside the try block so a connection that was opened before a failure can be
        // closed in the catch.
        OracleConnection conn = null;
        try {
            // Boolean.valueOf gives false for a missing or non-"true" value, so the connection
            // factory path is the default.
            boolean useBequeathConnect = Boolean.valueOf(params.get("bequeath.connect"));
            if (useBequeathConnect) {
                Properties props = new Properties();
                // Bequeath logon uses the OCI driver with an empty connect string and the sysdba
                // internal logon property, with no user name or password.
                props.put("internal_logon", "sysdba"); // use bequeath to connect to instance
                conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:oci8:@", props);
                String pdbName = params.get("use.pdbname");
                // if pdb name, switch to pdb
                if (!NullOrEmpty.nullOrEmpty(pdbName)) {
                    try (Statement stmt = conn.createStatement()) {
                        // The PDB name is wrapped in double quotes, so it is used exactly as
                        // given, case included.
                        stmt.executeUpdate("ALTER SESSION SET CONTAINER = \"" + pdbName + "\"");
                    }
                }
            } else {
                String url = params.get("db.url");
                String moniker = params.get("conn.factory.type");
                // The factory type name is upper-cased to match the enum constant. An unknown name
                // makes valueOf throw IllegalArgumentException, which this method's SQLException
                // handler does not catch.
                ConnectionFactoryType connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
                Properties props = new Properties();
                String user = params.get("sys.user");
                String passwd = params.get("sys.password");
                // A password starting with "@" is passed, minus that character, through
                // Passwords.comingIn before use.
                if (!NullOrEmpty.nullOrEmpty(passwd) && passwd.startsWith("@"))
                    passwd = Passwords.comingIn(passwd.substring(1));

                ConnectionFactory connFactory = ConnectionFactory.builder().factoryType(connFactType.factoryType())
                    .user(user, passwd).url(url).properties(props).build();
                conn = (OracleConnection) connFactory.getConnection();
            }
            // Autocommit is switched off on both paths, so changes made by the scripts are only
            // kept through explicit commits.
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            // On SQL failure the error is logged, any connection already opened (for example
            // before a failed container switch) is closed, and the original exception is rethrown.
            installerLog.log().severe(e.getMessage());
            Closeables.close(conn);
            throw e;
        }
    }


    /**
     * Overload for processes without a container. It delegates with a null container name.
     */
    protected void completedProcess(BufferedOutputStream bos,
        String processType,
        String prodVersion,
        long startTime,
        String msgKey) throws Exception {
        completedProcess(bos, null, processType, 
            prodVersion, startTime, msgKey);
    }

    protected void completedProcess(BufferedOutputStream bos,
        String conName,
        String processType,
        String prodVersion,
        long startTime,
        String msgKey) throws Exception {
        // Elapsed time is measured from the caller's start time up to now.
        String elapsedTime = formatElapsedTime(Clock.systemDefaultZone().millis() - startTime);
        String completedMsg = null;
        // Uninstall, cdb.uninstall and reset.passwords messages take only the product name and
        // elapsed time. Every other type also inserts prodVersion before the time.
        switch(processType) {
        case "cdb.uninstall":
        case "uninstall":
        case "reset.passwords":
            completedMsg = InstallerMessages.format(msgKey, 
                "Oracle REST Data Services", elapsedTime);                   
            break;
        default:
            completedMsg = InstallerMessages.format(msgKey, 
                "Oracle REST Data Services", prodVersion, elapsedTime);
            break;
        }
        // The same message goes both to the logger and to the output stream.
        log(completedMsg);
        installerLog.writeLog(bos, completedMsg);
    }


    /**
     * Is migrating APEX and REST data?
     * @param params Map of parameters
     * @param conName container name
     * @return true or false
     */
    protected boolean isMigrate(Map<String, String> params, String conName) {
        // Example: migrate.apex.rest=true with container "PDB1" returns true, with "CDB$ROOT" or
        // "PDB$SEED" it returns false, and with a null or empty container name it returns true.
        boolean migrate = Boolean.valueOf(params.get("migrate.apex.rest"));
        if (migrate && !NullOrEmpty.nullOrEmpty(conName) 
            && (conName.equals("CDB$ROOT") || conName.equals("PDB$SEED")))
            return false;
        return migrate;
    }

    /**
     * Check if database is enabled lockdown and disable it for the session.
     * @param conn oracle connection
     * @param conName container name
     * @param dbVersion database version
     * @return Map of disable.pdb.lockdown and profile.name or empty map
     * @throws Exception
     */
    protected Map<String,String> checkDisablePdbLockDown(Connection conn,
        String conName,
        String dbVersion) throws Exception {
        // For a null or closed connection, or a database older than 12.2, the method returns an
        // empty map, and checkEnablePdbLockDown then finds no flag and does nothing.
        if (conn != null && !conn.isClosed()) {
            String profileName = null;
            boolean isDisabledPdbLockDown = false;
            if (isDb122orLater(conn, dbVersion)) {
                try (Statement query = conn.createStatement()) {
                    // Reads the current pdb_lockdown value from v$parameter. Only the first row is
                    // used.
                    try (ResultSet rs = query.executeQuery("select upper(name), value from v$parameter where upper(name) = 'PDB_LOCKDOWN'")){
                        if (rs.next()) {
                            String paramKey = rs.getString(1);
                            if (!NullOrEmpty.nullOrEmpty(paramKey) && paramKey.equals("PDB_LOCKDOWN")) {
                                profileName = rs.getString(2);
                                // The session setting is cleared only when a profile name is set.
                                // An empty value leaves the session as it was and the flag false.
                                if (!NullOrEmpty.nullOrEmpty(profileName)) {
                                    try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
                                        // Setting PDB_LOCKDOWN to an empty string lifts the
                                        // lockdown profile for this session only, so the scripts
                                        // that follow are not blocked by it.
                                        alterStmt.executeUpdate("ALTER SESSION SET PDB_LOCKDOWN = ''"); 
                                        isDisabledPdbLockDown = true;
                                    }
                                    if (!NullOrEmpty.nullOrEmpty(conName))
                                        log(InstallerMessages.format("DISABLE_CON_LOCKDOWN", 
                                            conName, profileName) + "\n");
                                    else
                                        log(InstallerMessages.format("DISABLE_LOCKDOWN", profileName) + "\n");
                                }
                            }
                        }
                    } 
                } 
                // The returned map records the profile name (possibly null) and whether this call
                // cleared it, which is what checkEnablePdbLockDown needs to restore it.
                return Immutables.maps().builder()
                    .add(PROFILE_NAME, profileName)
                    .add(DISABLE_PDB_LOCKDOWN, Boolean.toString(isDisabledPdbLockDown)).build();
            }
        }
        return Maps.empty();
    }

    /**
     * Enable database for pdb_lockdown if disabled.
     * @param conn Oracle connection
     * @param conName container name
     * @param lockdownMap profile.name and disable.pdb.lockdown values
     * @throws Exception
     */
    protected void checkEnablePdbLockDown(Connection conn,
        String conName,
        Map<String,String> lockdownMap) throws Exception {
        // A null or closed connection skips the restore silently.
        if (conn != null && !conn.isClosed()) {
            String profileName = lockdownMap.get(PROFILE_NAME);
            boolean isDisabledPdbLockDown = Boolean.valueOf(lockdownMap.get(DISABLE_PDB_LOCKDOWN));
            // The profile is restored only when this session's lockdown was cleared earlier and a
            // profile name was recorded. An empty map from checkDisablePdbLockDown ends up here as
            // false.
            if (isDisabledPdbLockDown && !NullOrEmpty.nullOrEmpty(profileName)) {
                try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
                    // Puts the recorded profile back for the session by appending its name to the
                    // ALTER SESSION prefix.
                    alterStmt.executeUpdate(ALTER_SESSION_SET_PDB_LOCKDOWN + profileName);
                    if (!NullOrEmpty.nullOrEmpty(conName))
                        log(InstallerMessages.format("ENABLE_CON_LOCKDOWN", conName, profileName) + "\n");
                    else
                        log(InstallerMessages.format("ENABLE_LOCKDOWN", profileName) + "\n");
                } 
            }
        }
    }

    protected boolean isResetPasswords (Map<String, String>  params) {
         // True only when reset.passwords is the string "true", ignoring case. A missing value
         // gives false.
         return Boolean.valueOf(params.get("reset.passwords"));
    }

    /**
     * Returns a copy of params that also contains use.oraclescript.param=true when the SYS user
     * logs on as SYSDBA.
     */
    protected Map<String,String> checkUninstallParams(Map<String, String> params) {
        ImmutableMap.Builder<String, String> paramsMap =  Immutables.maps().builder();
        paramsMap.add(params);
        String user = params.get("sys.user");
        // Example: " sys as sysdba " trims and upper-cases to "SYS AS SYSDBA", and with spaces
        // removed becomes "SYSASSYSDBA", which matches. "SYSTEM" passes the SYS prefix test but
        // does not match.
        if (!NullOrEmpty.nullOrEmpty(user) && user.trim().toUpperCase().startsWith("SYS")) {
            user = user.trim().replaceAll(" ", "").toUpperCase(); 
            String sysuser = SYS_AS_SYSDBA.replaceAll(" ", ""); 
            if (sysuser.equals(user)){
                boolean isOracleScriptEnabled = Boolean.valueOf(params.get("use.oraclescript.param"));
                // The flag is added only when the caller's value is not already true.
                if (!isOracleScriptEnabled)
                    paramsMap.add("use.oraclescript.param", "true");
            }
        }
        return paramsMap.build();
    }

    /**
     * Parses "name^type^user^mode" entries separated by "|" into a map from container name to
     * {type, user, mode}.
     */
    protected Map<String, String[]> getGatwayInfo(String gatewayInfo) throws Exception {
        Map<String, String[]> containers  = new LinkedHashMap<>();
        String gatewayStr = gatewayInfo;
        installerLog.log().fine("gatewayInfo: " + gatewayStr);
        // An empty or null string gives an empty map.
        if (!NullOrEmpty.nullOrEmpty(gatewayStr)) {
            String conSeparator = "\\^";
            String conDelimiter = "\\|";
            String[] containerLst = gatewayStr.split(conDelimiter);
            for (String container : containerLst) {
                // Example: "PDB1^A^U^M" becomes key "PDB1" with the array {"A","U","M"}. An entry
                // with fewer than four "^"-separated fields throws ArrayIndexOutOfBoundsException.
                String[] info = container.split(conSeparator);
                String name = info[0];
                String[] gwInfo = new String[3];
                gwInfo[0] = info[1]; 
                gwInfo[1] = info[2]; 
                gwInfo[2] = info[3]; 
                installerLog.log().fine("getGatwayInfo, name = " + name
                     + " configureType =" + gwInfo[0]
                     + " gatewayUser =" + gwInfo[1]
                     + " gatewayMode =" + gwInfo[2]);
                // A LinkedHashMap keeps the input order of containers. A repeated name replaces
                // its earlier entry while keeping the earlier position.
                containers.put(name, gwInfo); 
            }
        }
        installerLog.log().fine("Total containers: " + containers.size());
        return containers;
    }

    /**
     * Builds the reduced parameter map used by the gateway scripts: the gateway user, runtime.user
     * published as user.name.public, product.version, and the configure type stored under
     * "installer".
     */
    protected Map<String, String> getPlSqlConfigureParams(Map<String, String>  params,
                                                          String gatewayUser,
                                                          String configureType) {
        return Immutables.maps().builder()
            .add("gateway.user", gatewayUser)
            .add("user.name.public", params.get("runtime.user"))
            .add("product.version", params.get("product.version"))
            .add("installer", configureType).build();
    }
    
    /**
     * Example: 90061500 ms gives 90061 s and 500 ms, 25 whole hours, so 1 day and 1 hour, then 1
     * minute and 1 second, formatted as "1 Days 01:01:01.500" followed by a space and a line
     * separator.
     */
    private String formatElapsedTime(long timeLong) {
            long elapsedSeconds = timeLong / 1000;
            // Milliseconds are printed with plain %d, so 5 ms appears as ".5", not ".005".
            long mills = timeLong % 1000;
            long days = (long)Math.floor((elapsedSeconds / 3600) / 24);
            long hours = ((long)Math.floor(elapsedSeconds / 3600)) - (24 * days);
            long minutes = (long)Math.floor((elapsedSeconds % 3600) / 60);
            long seconds = (long)Math.floor(elapsedSeconds % 60);
            if (days > 0) 
                return String.format("%d Days %02d:%02d:%02d.%d %n", days, hours, minutes, seconds, mills);
            return String.format("%02d:%02d:%02d.%d %n", hours, minutes, seconds, mills);
    }

    private boolean isDb122orLater(Connection conn, String dbVersion) throws SQLException {
        // When a version string is supplied, only prefixes "11." and "12.1" count as too old. Any
        // other non-empty string, including an unrecognized one, counts as 12.2 or later.
        if (!NullOrEmpty.nullOrEmpty(dbVersion)) {
            if (dbVersion.startsWith("11.") || dbVersion.startsWith("12.1"))
                return false;
            return true;
        }        
        int dbRelease = 0;
        int dbRelMjr = 0;
        // Without a version string, the version and release numbers are read from
        // SYS.DBMS_DB_VERSION through an anonymous PL/SQL block with two integer OUT parameters.
        try (CallableStatement  callStmt = conn.prepareCall(
            "begin ? := SYS.DBMS_DB_VERSION.VERSION; ? := SYS.DBMS_DB_VERSION.RELEASE; end;")) {
            callStmt.registerOutParameter(1, Types.INTEGER);   
            callStmt.registerOutParameter(2, Types.INTEGER); 
            callStmt.execute();  
            dbRelease = callStmt.getInt(1);
            dbRelMjr = callStmt.getInt(2);
            installerLog.log().fine("Getting database version Release=" + dbRelease 
                + " pointRelease=" + dbRelMjr);
        }
        // Makes the same 12.2-or-later decision from the numbers returned by the database.
        return checkValidDBPdbLockDown(dbRelease, dbRelMjr);
    }

    /**
     * Example: (11, 2) gives false, (12, 1) gives false, (12, 2) gives true, and (19, 0) gives
     * true because any release above 12 qualifies.
     */
    private boolean checkValidDBPdbLockDown(int dbRelease, int dbRelMjr) {
        if (dbRelease >=  12) {
            if (dbRelease ==  12) {
                if (dbRelMjr >=  2)
                    return true;
            } else return true;
        }
        return false;    
    }

    private boolean isProcessCommonScript(Map<String, String> params,boolean includeCommonScript) {
        // The common upgrade scripts are skipped whenever local.proxy.user is "true", even if the
        // caller asked for them.
        boolean localProxyUser =  Boolean.valueOf(params.get("local.proxy.user"));
        if (includeCommonScript && !localProxyUser) {
            return true;
        } else
            return false;
    }

    private String getSchemaVersion(Connection conn) throws Exception {
        String schemaVer = null;
        try (Statement stmt = conn.createStatement()) {
            // The installed schema version is taken from the first row of
            // ords_metadata.ords_version. An empty table raises ERROR_ORDS_VERSION.
            try (ResultSet rs = stmt.executeQuery("select version from ords_metadata.ords_version")){
                if (rs.next()) {
                    schemaVer = rs.getString(1);
                } else 
                    throw new InstallerException(InstallerMessages.getString("ERROR_ORDS_VERSION"));
            }
        }
        return schemaVer;
    }

    private void log(String msg) {
        // Info-level messages go only to the logger, not to the output stream.
        installerLog.log().info(msg);
    }

    private void setVersionNumber(Scripts upgradeScripts, String version) {
        // Only the first script of the version-update set is changed. Its argument list must hold
        // at least two entries and accept set, and a set with no scripts is left unchanged.
        if (upgradeScripts.getScripts() != null && upgradeScripts.getScripts().size() >= 1) {
            Scripts.ScriptInfo script = upgradeScripts.getScripts().get(0);
            List<String> args = script.getArgs();
            args.set(0, "UPGRADING");
            args.set(1, version);
        }
    }

}
