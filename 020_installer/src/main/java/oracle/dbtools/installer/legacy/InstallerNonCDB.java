/*
 * Runs one ORDS action against a single database connection, chosen by the "installer" parameter.
 * nonCDBProcessing constructs the instance and calls processNonCDB. That sets the CDB-process flag
 * and log level before connecting, disables PDB lockdown, and dispatches the action. It then
 * resets passwords when requested and re-enables lockdown in a finally block. Install and upgrade
 * are followed by checkPlSqlGateway, which applies the per-gateway entries in "gateway.info".
 */
package oracle.dbtools.installer.legacy;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.util.Log;

public class InstallerNonCDB extends LegacyInstallerBase {
    
    InstallerNonCDB(final File war, final Map<String, String> params) {
        super(war, params);
    }

    public static void nonCDBProcessing(final File war, final Map<String, String> params) throws Exception {
        new InstallerNonCDB(war, params).processNonCDB();
    }
    
    /** 
     * Install and configure ORDS for a non CDB.
     *  
     */
    public void processNonCDB() throws Exception {
        try {
	        // parseBoolean yields false when the key is missing; UninstallSetup sets it to "true"
	        // when ORDS users exist in the CDB root.
	        final boolean cdbProcess = Boolean.parseBoolean(params.get("cdb.install"));
	        setCDBProcessParam(cdbProcess);
	        // set the logging level before connecting.
        	setLogLevel();
        	try (Connection conn = getConnection();) {
        		try {
        			// check for lockdown
        			checkDisablePdbLockDown(conn, null);
		        	// An unrecognised value with no migrate request performs no action, but the
		        	// password reset below can still run.
		        	String processType = params.get("installer");
		        	if ("install".equals(processType)) {
        				installORDS(conn, "");
		    			checkPlSqlGateway(conn);
		        	}
		        	else if ("uninstall".equals(processType)) {
		    			checkUninstallParams();
	    				uninstallORDS(conn, "");
		        	} 
		        	else if ("upgrade".equals(processType)) {
        				upgradeORDS(conn, params.get("schema.version"), "", false);
		    			checkPlSqlGateway(conn);
		        	} 
		        	else if ("validate".equals(processType)) {
        				validateORDS(conn, params.get("schema.version"), "");
		        	} 
		        	else if ("configure.gateway".equals(processType)) {
			    		Map<String, String> gatewayMap = getPlSqlConfigureParams(params.get("gateway.user"), "configure.gateway");
        				configurePlSqlGateway(conn, true, "", gatewayMap); 			    		
		        	}
		        	else if ("remove.gateway".equals(processType)) {
			   			Map<String, String> gatewayMap = getPlSqlConfigureParams(params.get("gateway.user"), "remove.gateway");
        				removeConfiguredPlSqlGateway(conn, true, "", gatewayMap);
		        	}
					else if (isMigrate(null)) {
		        		migrateAPEXRest(conn, true, "");
		        	}
			
					// Runs after whichever branch was taken, including when none was.
					if (isResetPasswords()) {
						resetPasswords(conn, "");
					}
        		}
        		finally {
        			// Lockdown is re-enabled even when the action threw, before the connection is
        			// closed.
        			checkEnablePdbLockDown(conn, null);
        		}
        	}
            
        } catch (Exception e) {
            LOG.severe(e.getMessage());
            throw e;
        }
    }

    private void checkPlSqlGateway(final Connection conn) throws Exception {
    	// Each entry's array holds the config type at index 0 and the gateway user at index 1;
    	// null entries and types other than configure or remove are ignored.
    	Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));
    	for (String name : gatewayInfo.keySet()) {
    		String[] gateway = gatewayInfo.get(name);
    		if (gateway != null) {
        		String gatewayConfigType = gateway[0];
        		String gatewayUser = gateway[1];	    
        		Map<String, String> configMap = getPlSqlConfigureParams(gatewayUser, gatewayConfigType);
        		if ("configure.gateway".equals(gatewayConfigType)) {
   					configurePlSqlGateway(conn, true, "", configMap);	    			
    			}
    			else if ("remove.gateway".equals(gatewayConfigType)) {
   					removeConfiguredPlSqlGateway(conn, true, "", configMap);
    			}
    		}
    	}
	}

	private final Log LOG = Log.get (InstallerNonCDB.class);
}
