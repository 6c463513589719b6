/*
 * Builds the parameter map that drives an ORDS uninstall from a live connection and the
 * command-line parameters. The getParameters override reads database info, rejects releases below
 * 11, gathers the containers to process with their ORDS schema versions, and hands them to
 * verifyUninstall. verifyUninstall merges installParams with keys such as "installer",
 * "containers.info", "db.product" and "db.version". Any failure to find containers or versions
 * yields "installer" = "skip", which LegacyInstaller treats as nothing to do. From a CDB root, the
 * containers are listed on the console, and in interactive mode the user must confirm.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.jdbc.OracleConnection;

/**
 * Instances are created only through Builder, since the constructor is private; the console is the
 * one piece of state and is used for prompting.
 */
public class UninstallSetup extends CdbPdbInfo {

    private final CommandConsole console;
    
    private UninstallSetup(CommandConsole console) {
        this.console = console;
    }

    /**
     * Retrieves parameters needed for uninstall.
     * 
     * @param installParams cli params
     * @return uninstall parameters
     */
    public Map<String,String> uninstallParameters(Map<String, String> installParams) throws Exception {
        return adminGetParameters(console, installParams, null);
    }

    /**
     * Override of the CdbPdbInfo hook; all the work happens in retrieveContainersToUninstall.
     */
    @Override
    protected Map<String,String> getParameters(Connection conn, Map<String, String> installParams) throws Exception {
        return retrieveContainersToUninstall(conn, installParams);
    }


    private Map<String,String> retrieveContainersToUninstall(final Connection conn,  final Map<String, String> installParams)  throws Exception {
        // Determine the db info to figure out if CDB and any PDBs
        Map<String,String> dbInfo = getDbinfo(conn);
        int dbVersion = getDBVersion(dbInfo);
        // An old release is a hard error, unlike the missing-container cases below, which quietly
        // return a skip map.
        if (dbVersion <11) {
            throw new InstallerException (SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
        }
    	// Boolean.valueOf gives false for a missing key, so absent info is treated as a non-CDB
    	// session that is not in the root.
    	boolean isCDB = Boolean.valueOf(dbInfo.get("key.isCDB"));
    	boolean isRoot = Boolean.valueOf(dbInfo.get("key.isRoot"));
    	String sessionUser = dbInfo.get("key.sessionUser");
    	boolean pdbOpenAsNeeded = Boolean.valueOf(installParams.get("pdb.open.asneeded")); 
		// In a CDB, the containers selected for the "uninstall" action come from
		// getContainersToProcess; otherwise getNonCdbInfo supplies the single database's entry.
		Map<String, Map<String, String>> containerInfoMap = isCDB?getContainersToProcess(conn, installParams, "uninstall"):getNonCdbInfo();
		// An empty container list is logged as severe, but the result is a skip map rather than an
		// exception.
		if (NullOrEmpty.nullOrEmpty(containerInfoMap)) {
			LOG.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_UNINSTALL"));
			return Immutables.<String, String>maps().builder().add(installParams).add("installer", "skip").build();
		}
		Map<String, Map<String, String>> containers = null;
		try {
			// If the schema version query fails, containers stays null and the run is skipped.
			containers = containersORDSVersion(conn, containerInfoMap, pdbOpenAsNeeded, sessionUser);
		} catch (SQLException e) {
			// catch ordsschemaversion undefined and watever other issues and default to null
			LOG.fine(e.getLocalizedMessage());
		}
		
		if (containers == null) {
			return Immutables.<String, String>maps().builder().add(installParams).add("installer", "skip").build();
		}
		final Map<String, String> uninstallParams = verifyUninstall(conn, installParams, containers, isRoot);
		    
		return uninstallParams;
    }

	private String getContainerUninstallMsg(String msgKey, String name, String schemaVer) {
	    return getContainerMsg(msgKey , name, schemaVer);
    }
    
	/**
	 * Counts ORDS_METADATA and ORDS_PUBLIC_USER in CDB$ROOT, so that a count of 1 or 2 returns
	 * true. The finally block switches the session back to pdbName even when the query throws, so
	 * later work on this connection stays in the PDB.
	 */
	private boolean isOrdsInstalledRootContainer(final Connection conn, final String pdbName) throws Exception {
		int totalUsers = 0;
		try (Statement alterStmt = ((OracleConnection) conn).createStatement();
				Statement userStmt = conn.createStatement()) {
			alterStmt.executeUpdate("alter session set container = CDB$ROOT");
			try (ResultSet rs = userStmt.executeQuery("select count(*) from all_users where username in ('ORDS_METADATA','ORDS_PUBLIC_USER')")) {
				if (rs.next()) {
					totalUsers = rs.getInt(1);
				} else {
					throw new InstallerException("Error cannot get the total count of ords users.");
				}
			}
		} finally {
			// A new statement is needed here because the try-with-resources above has already
			// closed alterStmt.
			try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
				alterStmt.executeUpdate("alter session set container = " + pdbName);
			}
		}
		return totalUsers > 0;
	}
	
	/**
	 * Returns true only when the prompt answer equals CHOICE_CONTINUE ("1"); any other answer
	 * declines the uninstall.
	 */
	private boolean requestToContinue() throws Exception {
		final Prompt continuePrompt = Prompt.builder()
			      .headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL"))
			      // Add options
			      .addOption(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL_YES"))
			      .addOption(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL_NO"))
				.build();
		String choice = continuePrompt.prompt(console);
		if (CHOICE_CONTINUE.equals(choice)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Splits the containers into application containers, which are only passed to
	 * checkAppContainers, and the rest. The rest are joined with '|' into conInfo; for example,
	 * two containers give "infoA|infoB". The method then picks the "installer" value:
	 * "cdb.uninstall" from the root, "uninstall" otherwise, and "skip" when nothing is left or the
	 * user declines.
	 */
	private Map<String,String> verifyUninstall(final Connection conn, final Map<String, String> installParams, final Map<String, Map<String, String>> containers, boolean isRoot)  throws Exception {
	   
        final StringBuilder errMsg = new StringBuilder();
        final StringBuilder uninstallMsg = new StringBuilder();
        final StringBuilder conInfo = new StringBuilder();
        List<String> appContainers = new ArrayList<String>();
        // After the loop, dbType and name hold the values of the last container iterated, while
        // dbProduct and dbVersion keep the first non-null values found.
        String dbType = null;
        String name = null;
        String dbProduct = null;
        String dbVersion = null;
        
        ImmutableMap.Builder<String, String> conMap = Immutables.maps().builder().add(installParams);
        for (String containerName : containers.keySet()) {
            final Map<String, String> values = containers.get(containerName);
            String mode = values.get("container.mode");
            String restricted = values.get("container.restricted");
            String version = values.get("container.schema.version");
            String conErrorMsg = values.get("container.error.msg");
            dbType = values.get("container.db.type");
            name = containerName;
            if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
                errMsg.append(conErrorMsg).append('\n');
            }
            if (isApplicationContainer(values) ) {
                appContainers.add(containerName);
            } else {
	            // The separator goes only between entries, never before the first one.
	            if (conInfo.length() >0) {
	            	conInfo.append('|');
	            }
                conInfo.append(formatContainerInfo(containerName, "uninstall", version));
                // The per-container lines are only built from the root, because only the root
                // branch prints them.
                if (isRoot) {
	                uninstallMsg.append(getContainerUninstallMsg("CON_UNINSTALL", containerName, version)).append(' ').append(getContainerModeMsg(mode, restricted)).append('\n');
                }
            }
            if (dbProduct == null && values.get("container.db.product")!=null) {
            	dbProduct = values.get("container.db.product");
            }
            if (dbVersion == null && values.get("container.db.version")!=null) {
            	dbVersion = values.get("container.db.version");
            }
        }
        
//      On errors continue to process containers - do not report any errors
        if (conInfo.length() >0) {
        	LOG.fine("conInfo :"+conInfo.toString());
            boolean uninstall = true;
            // From the root, the summary is printed and, in interactive mode, confirmation is
            // requested; in non-interactive mode uninstall stays true.
            if (isRoot) {
             	String conInfoMsg = uninstallMsg.toString();
                Object[] args = new Object[] {conInfoMsg};
                LOG.console(SetupMessages.format("CDB_UNINSTALL_COMMON_OBJS", args));
                checkAppContainers(appContainers, "uninstall");
                if (InstallUtils.isInteractiveMode(installParams)) {
                	uninstall = requestToContinue();
                }
            }
            else {
	        	checkAppContainers(appContainers, "uninstall");
            }
            if (uninstall) {
                conMap.add("containers.info", conInfo.toString());
                conMap.add("schema.version", "");
                conMap.add("db.product", dbProduct);
                conMap.add("db.version", dbVersion);
                // "cdb.uninstall" is routed by LegacyInstaller to CDB processing, while
                // "uninstall" goes to InstallerNonCDB, which also receives db.name.
                if (isRoot) {
                    conMap.add("installer", "cdb.uninstall");
                }
                else {
	        		conMap.add("installer", "uninstall");
	        		conMap.add("db.name", name);
                	// For a PDB, ORDS users in the root add cdb.install and
                	// use.oraclescript.param. If the check fails, the failure is logged at fine
                	// level and the uninstall proceeds without these keys.
                	if(dbType.equals("PDB")) {
                		try {
                			if (isOrdsInstalledRootContainer(conn, name)) {
                				conMap.add("cdb.install", "true");
                				conMap.add("use.oraclescript.param", "true");
                			}
                		} catch (Exception e) {
                				LOG.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT", e.getLocalizedMessage()));
                		}
                	}
                }
            }
            else {
                conMap.add("installer", "skip");
            }
        }
        else {
        	checkAppContainers(appContainers, "uninstall");
            conMap.add("installer", "skip");
        }
        return conMap.build();
	    
	}

    private static final Log LOG = Log.get(UninstallSetup.class);    
    /**
     * The prompt answer that means continue.
     */
    private static final String CHOICE_CONTINUE = "1";

	/**
	 * Its constructor is package-private, so code outside this package obtains it through
	 * UninstallSetup.builder.
	 */
	public static class Builder {
        private final CommandConsole console;
        
        Builder(final CommandConsole console)  {
            this.console = console;
        }
        public UninstallSetup build() {
        	return new UninstallSetup(console);
        }
	}
	
    /**
     * Builder for Install parameters for cdb and pdb setups
     * 
     * @param console console for prompts
     * @return UninstallSetup
     * @throws IOException
     */
	public static Builder builder(final CommandConsole console) throws IOException  {
        return new Builder(console);
    }

}
