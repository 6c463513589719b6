/*
 * Runs one installer operation against a non-CDB database. `nonCDBProcessing` builds an instance
 * over the war and parameters and calls `processNonCDB`. That method sets the CDB flag and log
 * level, opens a connection and disables PDB lockdown. It then runs the operation named by
 * "installer" and, if requested, resets passwords. Lockdown is re-enabled in a finally block
 * before the connection closes, and any exception is logged as severe and rethrown unchanged.
 */
package oracle.dbtools.installer;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.util.Log;

/**
 * Runs the installer operations against a non-CDB database.
 */
public class InstallerNonCDB extends InstallerBase {

    InstallerNonCDB(final File war, final Map<String, String> params) {
        super(war, params);
    }

    public static void nonCDBProcessing(final File war,
                                        final Map<String, String> params) throws Exception
    {
        InstallerNonCDB inst = new InstallerNonCDB(war, params);
        inst.processNonCDB();
    }

    public void processNonCDB() throws Exception {
        try {
           // `parseBoolean` yields true only for "true" in any case; a missing "cdb.install"
           // yields false.
           boolean cdbProcess = Boolean.parseBoolean(params.get("cdb.install"));  
           setCDBProcessParam(cdbProcess);
           setLogLevel();

           try (
         	    Connection conn = getConnection();

         	    )  {
        	    try { 
        	       // A null container name is passed here and to the matching enable call in the
        	       // finally block.
        	       checkDisablePdbLockDown(conn, null);
        	       String processType = params.get("installer");
           		   if (processType.equals("install"))
           		   {
           			   installORDS(conn, "");
           		   }
           		   else if (processType.equals("uninstall"))
           		   {
           			   checkUninstallParams();
           			   uninstallORDS(conn, "");
           		   }
           		   else if (processType.equals("upgrade"))
           		   {
           			   upgradeORDS(conn, params.get("schema.version"), "", false);
           		   }
           		   else if (processType.equals("validate"))
           		   {
           			   validateORDS(conn, params.get("schema.version"), "");
           		   }
           		   else if (isMigrate(null))
           		   {
           			   migrateAPEXRest(conn, true, "");
           		   }
        	      
        	       // The password reset runs after any selected operation but still inside the
        	       // try, so lockdown is re-enabled afterwards.
        	       if (isResetPasswords()) 
        	       {
        		      resetPasswords(conn, "");
                   }
                } finally {
                    // This finally sits inside the try-with-resources, so lockdown is restored
                    // before the connection is closed.
                    checkEnablePdbLockDown(conn, null);
                }
        	}
        } catch (Exception e) {
            // Only the message is logged; the original exception propagates to the caller.
            LOG.severe(e.getMessage());
            throw e;
        }
      }
    
    private final Log LOG = Log.get(InstallerNonCDB.class);
}
