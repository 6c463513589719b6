/*
 * Runs one installer operation, chosen by the installer parameter, against a single non-container
 * database, using steps inherited from InstallerBase. processNonCDB first copies the parameters
 * with FALSE added for cdb.install and use.oraclescript.param. It then opens one connection and
 * one log stream, writes the log header and disables lockdown, dispatches on the process type,
 * optionally resets passwords, and re-enables lockdown in a finally block. The connection and
 * stream live only for that call. Builder collects the log, the process type and an optional log
 * folder for the constructor.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.logging.Log;

public class InstallerPDB extends InstallerBase {

    InstallerPDB(Log log, String processType, String folderToLog) throws Exception {
        super(log, processType, folderToLog);
    }

    /**
     * A null installer value makes the string switch throw NullPointerException. Unknown values
     * fall to the default branch, which migrates only when isMigrate agrees and otherwise does
     * nothing apart from the optional password reset. Any exception has its message logged as
     * severe and is then rethrown unchanged.
     */
    public void processNonCDB(Map<String, String> installerParams) throws Exception {
        try {
            Map<String, String> params = checkParameters(installerParams);

            String processType = params.get("installer");
            String dbName = params.get("db.name");
            String dbVersion = params.get("db.version");
            
            try (Connection conn = getConnection(params))
            {
                // Output goes to the log file when one is set and otherwise to the console.
                // Try-with-resources closes the stream only after the inner finally block has
                // flushed it and restored lockdown.
                try (BufferedOutputStream bos = installerLog.getLogFile() != null ? installerLog.outputToFile(installerLog.getLogFile()) : installerLog.outputToConsole()) {
	                installerLog.logHeader(bos, processType, params.get("schema.version"), params.get("db.product"), dbVersion);

	    			// The returned map is handed back unchanged to checkEnablePdbLockDown in the
	    			// finally block, which is why it is taken before the inner try; a failure on
	    			// this line skips the re-enable step.
	    			Map<String,String> lockdownMap = checkDisablePdbLockDown(conn, dbName, dbVersion);

	                try {
		                switch(processType) {
		                    case "install": {
		                        install(params, conn, dbName, false, bos);
		                        // After an install or upgrade, any configure or remove actions
		                        // listed in gateway.info are applied on the same connection.
		                        checkPlSqlGateway(params, conn, dbName, bos);
		                        break;
		                    }
		                    case "upgrade": {
		                        upgrade(params, conn, params.get("schema.version"), dbName, false, bos);
		                        checkPlSqlGateway(params, conn, dbName, bos);
		                        break;
		                    }
		                    case "validate": {
		                        // The validate type runs repair against the current
		                        // schema.version.
		                        repair(params, conn, params.get("schema.version"), dbName, bos);
		                        break;
		                    }
		                    case "configure.gateway": {
		                        Map<String, String> gatewayConfigureMap = getPlSqlConfigureParams(params, params.get("gateway.user"), processType);
		                        configurePlSqlGateway(conn, dbName, gatewayConfigureMap, bos, dbVersion);
		                        break;
		                    }
		                    case "remove.gateway": {
		                        Map<String, String> gatewayRemoveConfigureMap = getPlSqlConfigureParams(params, params.get("gateway.user"), processType);
		                        removeConfiguredPlSqlGateway(conn, dbName, gatewayRemoveConfigureMap, bos, dbVersion);
		                        break;
		                    }
		                    case "uninstall": {
						        Map<String,String> uninstallParams = checkUninstallParams(params);
						        uninstall(uninstallParams, conn, dbName, bos);
		                        break;
		                    }
		                    default: {
		                        if(isMigrate(params, null)) {
		                            migrateAPEXRest(params, conn, dbName, bos);
		                        }
		                    }
		                }
		                // This runs after whichever branch was taken, including validate and the
		                // gateway cases, whenever isResetPasswords holds.
		                if(isResetPasswords(params)) {
		                    resetPasswords(params, conn, dbName, bos);
		                }
		                if(installerLog.getLogFile() != null) {
		                    installerLog.log(InstallerMessages.format("LOG_FILE_CREATED",installerLog.getLogFile().getAbsolutePath()));
		                }
		            } catch (Exception ex) {
		                throw ex;
		            } finally {
		            	// This runs on both success and failure, so lockdown is restored while the
		            	// connection is still open.
		            	checkEnablePdbLockDown(conn, dbName, lockdownMap);
		            	if (bos != null) {
		            		bos.flush();
		            	}
		            }
		        }
            }
        }
        catch(Exception e) {
            installerLog.log().severe(e.getMessage());
            throw e;
        }
    }

    /**
     * Returns an immutable copy. FALSE is added for cdb.install unless the key already holds
     * exactly "FALSE", so a lower-case "false" also triggers the add. FALSE is added for
     * use.oraclescript.param in every case.
     */
    private Map<String, String> checkParameters(Map<String, String> params) {
        ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().builder().add(params);

        if (!params.containsKey("cdb.install") || !"false".toUpperCase().equals(params.get("cdb.install"))) {
            paramBldr.add("cdb.install", "false".toUpperCase());
        }

        paramBldr.add("use.oraclescript.param", "false".toUpperCase());
        return paramBldr.build();
    }

    /**
     * Each gateway.info value is read as an array whose first element is the action and whose
     * second is the user. Null values are skipped, and actions other than configure.gateway and
     * remove.gateway are ignored.
     */
    private void checkPlSqlGateway(Map<String, String> params, Connection conn, String dbName, BufferedOutputStream bos) throws Exception {
        String dbVersion = params.get("db.version");
        //configure/remove the pl/sql gateway config, if parameters set
        Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));

        for (String name : gatewayInfo.keySet()) {
            String[] gateway = gatewayInfo.get(name);
            if (gateway != null) {
                String gatewayConfigType = gateway[0];
                String gatewayUser = gateway[1];
                Map<String, String> configMap = getPlSqlConfigureParams(params, gatewayUser, gatewayConfigType);
                if ("configure.gateway".equals(gatewayConfigType)) {
                    configurePlSqlGateway(conn, dbName, configMap, bos, dbVersion);
                } else if ("remove.gateway".equals(gatewayConfigType)) {
                    removeConfiguredPlSqlGateway(conn, dbName, configMap, bos, dbVersion);
                }
            }
        }
    }

    public static Builder builder(Log log, String processType) throws IOException {
        return new Builder(log, processType);
    }


    public static class Builder {
        private final Log log;
        private final String processType;

        /**
         * logFolder stays null unless logFolder() is called, and build passes it to the
         * constructor as it is.
         */
        private String logFolder;

        Builder(Log log, String processType) {
            this.log = log;
            this.processType = processType;
        }

        public InstallerPDB build() throws Exception {
            return new InstallerPDB(log, processType, logFolder);
        }

        public Builder logFolder(String folder) {
            this.logFolder = folder;
            return this;
        }
    }
}
