/*
 * Builds the parameter map that drives a repair run, which validates the ORDS schema in each
 * container whose version matches the product. repairParameters hands the console and input map to
 * the inherited adminGetParameters, and getParameters overrides the inherited hook to delegate to
 * retrieveRepairParameters. That method rejects releases below 11 and collects the containers to
 * check: the containers selected for "validate" in a CDB, or the non-CDB entry otherwise. It adds
 * their ORDS versions and passes them to verifyValidate. verifyValidate returns the input
 * parameters plus an "installer" value of "skip", "validate" or "cdb.validate", and, when
 * validating, the container list and database details.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * Setup or initialization of the settings necessary for Repair Class. Classes
 * that are responsible for identifying data in environment or prompting for
 * input from the user are placed here.
 */
public class RepairSetup extends CdbPdbInfo {
	
	private final CommandConsole console;
	/**
	 * Compared with the prompt's answer, so only the first offered option counts as agreement to
	 * continue.
	 */
	private static final String CHOICE_CONTINUE = "1";
	private RepairSetup(CommandConsole console) {
		this.console = console;
	}
	
	public static Builder builder(CommandConsole console) throws IOException {
		return new Builder(console);
	}

	public static class Builder {

		private final CommandConsole console;

		Builder(CommandConsole console) {
			this.console = console;
		}

		public RepairSetup build() {
			return new RepairSetup(this.console);
		}
	}

	/**
	 * Method that scans the arguments used in the Repair process and sets
	 * remaining items based on prompts or reading the database to retrieve the
	 * values.
	 *
	 * @param installParams Map<String,String>
	 * @return installParams Map<String,String>
	 * @throws Exception
	 */
	public Map<String, String> repairParameters(Map<String, String> installParams)  throws Exception {
		// The console is passed on so the inherited code can prompt for whatever it still needs.
		return adminGetParameters(console, installParams, null);
	}
	
	/**
	 * Retrieves the parameters used by the Repair process for the given
	 * connection.
	 *
	 * @param conn Connection
	 * @param installParams Map<String,String>
	 * @return Map<String,String>
	 * @throws Exception
	 */
	@Override
	protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams) throws Exception {
		return retrieveRepairParameters(conn, installParams);
	}
	
	/**
	 * Reads the database and container information to determine which
	 * containers are validated by the Repair process.
	 *
	 * @param conn Connection
	 * @param installParams Map<String,String>
	 * @return Map<String,String>
	 * @throws Exception
	 */
	final protected Map<String, String> retrieveRepairParameters(Connection conn,
			Map<String, String> installParams) throws Exception {
		
		Map<String, String> dbInfo = getDbinfo(conn);
		int dbVersion = getDBVersion(dbInfo);
		// A release reported as 10, for example, throws here before any container is queried.
		if (dbVersion < 11) {
			throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
		}
		
		// Boolean.parseBoolean yields false for a missing key, so absent flags treat the database
		// as a non-CDB session outside the root.
		boolean isCDB = Boolean.parseBoolean(dbInfo.get("key.isCDB"));
		boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
		String sessionUser = dbInfo.get("key.sessionUser");
		boolean pdbOpenAsNeeded = Boolean.parseBoolean(installParams.get("pdb.open.asneeded"));

        // A CDB lists only the containers chosen for the "validate" action; a non-CDB yields its
        // own single entry.
        Map<String, Map<String, String>> containerInfoMap = isCDB ? getContainersToProcess(conn, installParams, "validate") : getNonCdbInfo();
        if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
			Map<String, Map<String, String>> containers = containersORDSVersion(conn, containerInfoMap, pdbOpenAsNeeded, sessionUser);
			Map<String, String> repairParams = verifyValidate(conn, installParams, containers, isRoot);
			return repairParams;
        } else {
    		// An empty container list is not fatal: the input parameters come back with
    		// installer=skip so the run does nothing.
    		LOG.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_REPAIR")); 
    		return Immutables.<String,String>maps().builder()
    						   .add(installParams)
    						   .add("installer", "skip")
    						   .build();	
    	}
		
	}
	
	/**
	 * Returns true only when the answer equals CHOICE_CONTINUE; any other answer, including the
	 * second option, declines.
	 */
	private boolean requestToContinue() throws Exception {
		
		// @formatter:off
		Prompt continuePrompt =  Prompt.builder()
								.headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_REPAIR"))
								.addOption(InstallCommandLineMessages.from("PROMPT_CON_REPAIR_YES"))
								.addOption(InstallCommandLineMessages.from("PROMPT_CON_REPAIR_NO"))
								.build();
		
		String choice = continuePrompt.prompt(console);

		if (CHOICE_CONTINUE.equals(choice)) {
			return true;
		} else {
			return false;
		}
		// @formatter:on
	}
	
	/**
	 * Classifies every container and turns the result into the final map. A single container error
	 * makes the whole run skip. The name, dbType, schemaVersion and installStatus locals keep the
	 * last container's values in iteration order, and the single-PDB checks after the loop rely on
	 * them. dbProduct and dbVersion keep the first non-null values seen.
	 */
	private Map<String, String> verifyValidate(Connection conn, Map<String, String> installParams, Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {
		StringBuilder errMsg = new StringBuilder();
		StringBuilder validateMsg = new StringBuilder();
		StringBuilder conInfo = new StringBuilder();
		List<String> appContainers = new ArrayList<>();
	
		String productVersion = installParams.get("product.version");
		String containerName;
		String name = null;
		String dbType = null;
		String schemaVersion = null;
		String installStatus = null;
		String msg = null;
		String dbProduct = null;
		String dbVersion = null;
		
		ImmutableMap.Builder<String, String> conMap = Immutables.<String,String>maps().builder()
			    				  .add(installParams); 
		for(Iterator<String> iter = containers.keySet().iterator(); iter.hasNext();) {
			containerName = iter.next();
			Map<String, String> values = containers.get(containerName);

			String mode = values.get("container.mode");
			String restricted = values.get("container.restricted");			
			String conErrorMsg = values.get("container.error.msg");
			// Picks the root or the PDB wording for messages that are prefixed with the container
			// name.
			String conKey = containerName.equals("CDB$ROOT")? "CON_ROOT_MSG" : "CON_PDB_MSG";
			name = containerName;
			dbType = values.get("container.db.type");
			schemaVersion = values.get("container.schema.version");	
			installStatus = values.get("container.install.type");
										
			// Branches are tried in order and only the first match applies. An error recorded for
			// the container outranks every version check, and a root holding only a common user or
			// no ORDS is passed over silently.
			if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
				errMsg.append(conErrorMsg).append("\n");
			} else if(isApplicationContainer(values)) {
				appContainers.add(containerName);
			} else if("CDB$ROOT".equals(containerName) && ("COMMON_USER".equals(installStatus) || "NONE".equals(installStatus))) {		   
				// ignore
			} else if(sameVersionJuilianDay(productVersion, schemaVersion)) {
				// Entries are joined with "|", so two matching containers give "A|B", where each
				// part is a formatContainerInfo result.
				if (conInfo.length() > 0) {
					conInfo.append("|");
				}
				conInfo.append(formatContainerInfo(containerName, "validate", schemaVersion));
				// The per-container lines are gathered only from the root, because only the root
				// summary message embeds them.
				if(isRoot) {
					validateMsg.append(getContainerMsg("CON_VALIDATE", containerName, schemaVersion)).append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");					
				}
			} else if (isInstall(schemaVersion, installStatus)) {
				msg = SetupMessages.getString("CON_ORDS_NOT_EXIST");
				// The container-name prefix is added only when a mode is known for the container.
				if (!NullOrEmpty.nullOrEmpty(mode)) {
					msg = SetupMessages.format(conKey, containerName, msg);
				}
				errMsg.append(msg).append("\n");
			} else if (isUpgrade(schemaVersion, productVersion)) { 
				msg = SetupMessages.format("CON_VERSION_INVALID", productVersion, schemaVersion);
				if (!NullOrEmpty.nullOrEmpty(mode)) {
					msg = SetupMessages.format(conKey, containerName, msg);
				}
				errMsg.append(msg).append("\n");					
																
			} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
				msg = SetupMessages.format("CON_VERSION_INVALID", productVersion, schemaVersion);
				if (!NullOrEmpty.nullOrEmpty(mode)) {
					msg = SetupMessages.format(conKey, containerName, msg);
				}
				errMsg.append(msg).append("\n");					
			} 			
			// The first non-null product and version seen are kept, whichever container they come
			// from.
			if (dbProduct == null && values.get("container.db.product") != null) {
				dbProduct = values.get("container.db.product"); 
			}
			
			if (dbVersion == null && values.get("container.db.version") != null) {
				dbVersion = values.get("container.db.version"); 
			}

		}
		
		// Any accumulated error skips the repair for every container, not just the failing one;
		// the errors are only logged.
		if (errMsg.length() > 0) {
			conMap.add("installer", "skip");
			if (isRoot) {
				LOG.info(SetupMessages.format("ERR_VALIDATE_CDB", errMsg.toString()));
			} else {
				LOG.info(SetupMessages.format("ERR_VALIDATE", errMsg.toString()));
			}
			return conMap.build();

		} else {
			if (conInfo.length() > 0) {
				LOG.fine("conInfo :" + conInfo.toString());
				// Uses the last container's type and install status, which matters only when a
				// single PDB is processed from outside the root.
				if (!isRoot && dbType.equals("PDB") && "COMMON_USER_COMMON_SCHEMA".equals(installStatus)) {
					// special case during repair we want to stop the process
					// when the root has ords, but install set the property to cdb.install
					// this is because a new container was added
					// container was in the list of pdb to repair 
					// but root has ORDS
					try {
						if (!allowToProcessORDSInPDB(conn, name, productVersion, "validate")) {
							conMap.add("installer", "skip");
							LOG.info(SetupMessages.format("ERR_ROOT_CONTAINS_ORDS_VALIDATE", name));
							return conMap.build();
						}
					} catch (Exception e) {
						// A failure while checking the root is only logged at fine level, and
						// validation then goes ahead.
						LOG.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT",e.getLocalizedMessage()));
					}
				}
				String validateDesc = isRoot ? SetupMessages.format("CDB_VALIDATE_COMMON_OBJS", validateMsg.toString()) : SetupMessages.getString("VALIDATE_MSG");
				LOG.console(validateDesc);
				checkAppContainers(appContainers, "validate");

				boolean validate = true;
				// Confirmation is asked only for a root run in interactive mode; otherwise
				// validation proceeds without asking.
				if (isRoot && InstallUtils.isInteractiveMode(installParams)) {
					validate = requestToContinue();		
				} 
				if (validate) {
					conMap.add("containers.info", conInfo.toString());
					conMap.add("db.product", dbProduct);
					conMap.add("db.version", dbVersion);
					if (isRoot) {
						// A root run sends an empty schema.version, while a PDB run carries the
						// last container's version and name.
						conMap.add("installer", "cdb.validate");
						conMap.add("schema.version", "");
					} else {
						conMap.add("installer", "validate");
						conMap.add("schema.version", schemaVersion);
						conMap.add("db.name", name);
					}
				} else {
					conMap.add("installer", "skip");
				}
			} else {
				// With no validation targets, application containers are still reported before the
				// run is marked skip.
				checkAppContainers(appContainers, "validate");
				conMap.add("installer", "skip");
			}
		}
		return conMap.build();
	}
	
	
	private static final Log LOG = Log.get(RepairSetup.class);

}
