package oracle.dbtools.installer.legacy;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.InstallerMessages;
import oracle.jdbc.OracleConnection;

/**
 * This is a specialization of the LegacyInstallerBase so that you know where the code must be as it
 * has more Connection management than the other
 */
public class LegacyInstallerCDB extends LegacyInstallerBase {


	public static final String CDB_ROOT = "CDB$ROOT";
	private static final String CONTAINERS_INFO_SQL = "select con_id, name, open_mode, restricted from v$containers order by con_id";
	private static final String PDB_SEED = "PDB$SEED";
	private static final String MOUNTED = "MOUNTED";
	private static final String READ_ONLY = "READ ONLY";
	private static final String RESTRICTED = "RESTRICTED";
	private static final int VERSION_NDX = 1;

	// container tablespaces index
	private static final int DEFAULT_TBS_NDX = 0;
	private static final int TEMP_TBS_NDX = 1;

	// container info arrays index
	private static final int CON_ID_NDX = 0;
    private static final int CON_MODE_NDX = 1;
    private static final int CON_RESTRICTED_NDX = 2;
	private static final Log LOG = Log.get(LegacyInstallerCDB.class);

	/**
	 * This is set once per run, before any container is opened, and read by both setContainer and
	 * resetContainer.
	 */
	private boolean isRAC = false;
	

	LegacyInstallerCDB(File war, Map<String, String> params) {
		super(war, params);
	}

	public static void CDBProcessing(File war, Map<String, String> params) throws Exception {
		new LegacyInstallerCDB(war, params).processCDB();
	}

	private void processCDB() throws Exception {
		String processType = params.get("installer");
		// A missing installer value is logged and ignored rather than thrown.
		if (NullOrEmpty.nullOrEmpty(processType)) {
			LOG.severe("Installer Error - The CDB processing type is null.");
			return;
		}

		// get the containers map
		Map<String, String[]> containers = getContainersToProcess();
		if (NullOrEmpty.nullOrEmpty(containers)) {
			LOG.fine("Container Info is empty.  Nothing to process.");
			return;
		}

		try {
			log("\n");
			// The CDB flag and log level are set before the connection is opened.
			setCDBProcessParam(true);
			setLogLevel();
			try (Connection conn = getConnection();) {

				// Check is RAC is enabled
				this.isRAC = checkRACEnabled(conn);

				// An unrecognised installer value runs no operation, but the password reset below
				// can still run.
				if ("cdb.install".equals(processType)) {
					cdbInstallORDS(conn, containers);
				} else if ("cdb.upgrade".equals(processType)) {
					cdbUpgradeORDS(conn, containers);
				} else if ("cdb.uninstall".equals(processType)) {
					cdbUninstallORDS(conn, containers);
				} else if ("cdb.validate".equals(processType)) {
					cdbValidateORDS(conn, containers);
				}
				else if ("cdb.migrate".equals(processType)) {
					cdbToPDBMigrate(conn, containers);
					// A successful migrate also writes the restart file, but does not print its
					// name.
					writeRestartProperties(processType, false);
				}

				if (isResetPasswords()) {
					// The install and upgrade loops leave the session inside the last processed
					// container. This moves the session back to root before the password loop.
					if (!"none".equals(processType)) {
						// reset the container to CDB$ROOT
						setContainerToRoot(conn);
					}

					cdbResetPasswords(conn, containers);
				}
			}
		} catch (Exception e) {
			// No restart file is written for a failed uninstall. Every other failure writes one
			// and prints its name.
			if (!"cdb.uninstall".equals(processType)) {
				// create the restart log file
				writeRestartProperties(processType, true);
			}
			
			LOG.severe(e.getMessage());

			/* TODO: need to check for what the cause is, a connection failure or not? */
			throw e;
		}
	}


	private void cdbInstallORDS(Connection conn, Map<String, String[]> containers) throws Exception {

		// Install needs both CDB$ROOT and PDB$SEED in the requested list. The ordering below
		// relies on them coming first.
		if (!containers.containsKey(CDB_ROOT)) {
			throw new Exception(InstallerMessages.getString("ERROR_MISSING_CDBROOT"));
		}
		// verify we have the PDB$SEED
		if (!containers.containsKey(PDB_SEED)) {
			throw new Exception(InstallerMessages.getString("ERROR_MISSING_PDBSEED"));
		}

		long installTime = System.currentTimeMillis();
		String productVersion = params.get("product.version");
		boolean atp = ("atp".equals(params.get("service.type")));
		
		// Set the autonomous cdb install
		if (atp) {
			params.put("cdb.install", "FALSE");
			params.put("use.oraclescript.param", "FALSE");
		}
		else {
			params.put("use.oraclescript.param", "TRUE");
		}

		Map<String, String[]> containersInfo = getContainersInfo(conn);
		Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));

		// ensure that CDB$ROOT is processed first and PDB$SEED is second and
		// the remaining containers, followed by containers that only have a
		// plsql gateway configuration
		List<String> conNamesList = orderContainerNames(containers, gatewayInfo);

		// flag to indicate common schema
		boolean commonSchema = Boolean.parseBoolean(params.get("cdb.common.schema"));
		
		for (String conName : conNamesList) {
			// Every name in the ordered list, gateway-only names included, must exist in
			// v$containers. Otherwise info is null here.
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String processType = null;
			String gatewayConfigType = null;
            String gatewayUser = null;
			
            String[] values = containers.get(conName);
            if (values != null) {
            	processType = values[0];
            }
            String[] gateway = gatewayInfo.get(conName);
            if (gateway != null) {
            	gatewayConfigType = gateway[0];
            	gatewayUser = gateway[1];
            }

            // set the container
			setContainer(conn, conName, mode, restricted);

			// process the container
			try {
				// A null processType means the container appears only in the gateway info, so only
				// the gateway step runs for it.
				if (processType != null) { 
					// Only CDB$ROOT on a non-ATP service passes true, and only when
					// cdb.common.schema is not "true". A missing value parses as false. Every
					// other container passes false.
					if (!atp && (CDB_ROOT.equals(conName))) {
						if(commonSchema){
							installORDS(conn, conName,false);
						}else{
							installORDS(conn, conName,true);
						}
					}else {
						installORDS(conn, conName, false);
					}
				}  

				
				if (gatewayConfigType != null) {
                    Map<String, String> gatewayMap = getPlSqlConfigureParams(gatewayUser, gatewayConfigType);
                    if ("configure.gateway".equals(gatewayConfigType)) {
                        configurePlSqlGateway(conn, true, conName, gatewayMap);
                    }else if ("remove.gateway".equals(gatewayConfigType)) {
                        removeConfiguredPlSqlGateway(conn, true, conName, gatewayMap);
                    }
				}
			}
			finally {
				resetContainer(conn, conName, mode, restricted);
			}
		}
	
		log(InstallerMessages.format("CON_INSTALL_COMPLETED", productVersion,
				formatElaspedTime(System.currentTimeMillis() - installTime)));
		
	}

	
	private void cdbUpgradeORDS(Connection conn, Map<String, String[]> containers) throws Exception {

		// Autonomous related changes
		boolean atp = ("atp".equals(params.get("service.type")));
		if (atp) {
			params.put("cdb.install", "FALSE");
			params.put("use.oraclescript.param", "FALSE");
		}

		long upgradeTime = System.currentTimeMillis();
		String productVersion = params.get("product.version");
		Map<String, String[]> containersInfo = getContainersInfo(conn);

		// Verify that CDB$ROOT is part of the containers
		if (!containers.containsKey(CDB_ROOT)) {
			// When CDB$ROOT was not requested, it is added as an "upgrade" entry that borrows the
			// version of the first requested entry. processCDB has already returned on an empty
			// map, so next() has an entry to read. This changes the caller's map, so the ordering
			// below sees CDB$ROOT.
			String[] info = containers.entrySet().iterator().next().getValue();
			//adding cdb info
			containers.put(CDB_ROOT, new String[] { "upgrade", info[VERSION_NDX] });
		}

		Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));
        
		// ensure that CDB$ROOT is processed first. The remaining containers don't
		// care about processing order
		List<String> conNamesList = orderContainerNames(containers, gatewayInfo);

		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

		    String processType = null;
			String schemaVer = null;
			
			String gatewayConfigType = null;
            String gatewayUser = null;
			
            String[] values = containers.get(conName);
			if (values != null) {
				processType = values[0];
				schemaVer = values[1]; // current installed version 
			}
            String[] gateway = gatewayInfo.get(conName);
            if (gateway != null) {
                gatewayConfigType = gateway[0];
                gatewayUser = gateway[1];
            }

			
            LOG.fine("conName="+conName+" schemaVer="+schemaVer+" processType="+processType+ " mode= "+mode+" restricted= "+restricted);

			setContainer(conn, conName, mode, restricted);

			// process the container
			try {
				if (processType != null) {
					if ("upgrade".equals(processType)) {
						if (!atp) {
							// use.oraclescript.param is set again for each container, and its
							// value carries over into whatever runs next with these params.
							params.put("use.oraclescript.param", "FALSE");
						}
						
						upgradeORDS(conn, schemaVer, conName, true); 
								
					} else if ("install".equals(processType)) {
						// On ATP, an install of CDB$ROOT is skipped. Other containers are still
						// installed.
						if (!(atp && CDB_ROOT.equals(conName))) {
							if (!atp) {
								params.put("use.oraclescript.param", "TRUE");
							}
							installORDS(conn, conName);
						}
					} 
				}
				// Process the gateway config commands
				if (gatewayConfigType != null) {
					if ("configure.gateway".equals(gatewayConfigType)) {
						ImmutableMap.Builder<String, String> configureMap = Immutables.maps().builder()
								.add("gateway.user", gatewayUser)
								.add("user.name.public", params.get("runtime.user"))
								.add("product.version", params.get("product.version"));
						configurePlSqlGateway(conn, true, conName, configureMap.build());
					}else if ("remove.gateway".equals(gatewayConfigType)) {
						ImmutableMap.Builder<String, String> removeConfigMap = Immutables.maps().builder()
								.add("gateway.user", gatewayUser)
								.add("user.name.public", params.get("runtime.user"))
								.add("product.version", params.get("product.version"));
						removeConfiguredPlSqlGateway(conn, true, conName, removeConfigMap.build());
					}

				}
				
			} finally {
				resetContainer(conn, conName, mode, restricted);
			}
		}

		log(InstallerMessages.format("CON_UPGRADE_COMPLETED", productVersion,
				formatElaspedTime(System.currentTimeMillis() - upgradeTime)));
	}

	
	private void cdbUninstallORDS(Connection conn, Map<String, String[]> containers) throws Exception {

		long uninstallTime = System.currentTimeMillis();

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		// ensure that CDB$ROOT is processed first. The remaining containers don't care
		// about processing order
		List<String> conNamesList = orderContainerNames(containers);

		// test run the uninstall user and validate the container entries
		if (!conNamesList.isEmpty()) {
			// The uninstall parameters are checked only when at least one container will be
			// processed.
			checkUninstallParams();
		}

		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			setContainer(conn, conName, mode, restricted);

			try {
				uninstallORDS(conn, conName);
			} finally {
				resetContainer(conn, conName, mode, restricted);
			}
		}

		log(InstallerMessages.format("CON_UNINSTALL_COMPLETED",
				formatElaspedTime(System.currentTimeMillis() - uninstallTime)));
	}

	private void cdbValidateORDS(Connection conn, Map<String, String[]> containers) throws Exception {

		// Check the container list and PDB$SEED is present if not an atp cdb$root validate
		boolean atp = ("atp".equals(params.get("service.type")));
		
		// Since PDB$SEED can be excluded, check if PDB$SEED specified in pdb exclude
		boolean excludePdbSeed = false;
		String excludePDBStr =  params.get("pdb.exclude");
		// This is a substring test on the upper-cased list, so any entry containing PDB$SEED
		// counts as excluded.
		if (!NullOrEmpty.nullOrEmpty(excludePDBStr) && excludePDBStr.toUpperCase().contains(PDB_SEED)) {
			excludePdbSeed = true;
		}
		
		// PDB$SEED is required unless the service is ATP or the seed was excluded. CDB$ROOT is not
		// required here.
		if (!atp && !excludePdbSeed && !containers.containsKey(PDB_SEED)) {
			throw new Exception(InstallerMessages.getString("ERROR_MISSING_PDBSEED"));
		}

		long validateTime = System.currentTimeMillis();

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		// ensure that CDB$ROOT is processed first and PDB$SEED is second and
		// the remaining containers
		List<String> conNamesList = orderContainerNames(containers);

		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String[] values = containers.get(conName);
			String schemaVer = values[1];

			setContainer(conn, conName, mode, restricted);

			try {
				validateORDS(conn, schemaVer, conName);
			} finally {
				resetContainer(conn, conName, mode, restricted);
			}
		}

		log(InstallerMessages.format("CON_VALIDATE_COMPLETED", params.get("product.version"),
				formatElaspedTime(System.currentTimeMillis() - validateTime)));
	}

	
	private void cdbResetPasswords(Connection conn, Map<String, String[]> containers) throws Exception {

		long validateTime = System.currentTimeMillis();

		Map<String, String[]> containersInfo = getContainersInfo(conn);
		// ensure that CDB$ROOT is processed first and PDB$SEED is second and the
		// remaining containers 
		List<String> conNamesList = orderContainerNames(containersInfo);

		String generatedPassword = params.get("user.public.password");

		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			// check if this container has a processing action 'install'. 
			// If that is the case we must not reset the password because
			// the password was already generated in the container and
			// needs to match
			if (!NullOrEmpty.nullOrEmpty(containers) && 
					containers.containsKey(conName)) {
				
					String[] values = containers.get(conName);
					String processType = values[0];
					if ("install".equals(processType)) {
						// The sentinel replaces the generated password only while this container
						// is processed, because a container just installed already holds a
						// password that must keep matching. The finally block puts the generated
						// value back, so the next container starts from the real password again.
						params.put("user.public.password", "<<SKIP_RESET>>");
					}
				}
			

			setContainer(conn, conName, mode, restricted);

			try {
				resetPasswords(conn, conName);
			} finally {

				// always set back the generated password
				if (!NullOrEmpty.nullOrEmpty(params.get("user.public.password"))
							&& "<<SKIP_RESET>>".equals(params.get("user.public.password"))) {
					
						params.put("user.public.password", generatedPassword);
					}
				

				resetContainer(conn, conName, mode, restricted);
			}
		}

		log(InstallerMessages.format("CON_RESET_PASSWD_COMPLETED",
				formatElaspedTime(System.currentTimeMillis() - validateTime)));
	}

	
	private void cdbToPDBMigrate(Connection conn, Map<String, String[]> containers) throws Exception {

		long processTime = System.currentTimeMillis();
		String productVersion = params.get("product.version");

		// Get the ORDS tablespaces for default and temporary for all containers 
		Map<String, String[]> containersTbs = getContainersTablespaces("container.schema.tablespaces");

		// get the containers info from the database
		Map<String, String[]> containersInfo = getContainersInfo(conn);

		// ensure that the containers use the CDB$ROOT, PDB$SEED return with the first entries
		List<String> conNamesList = orderContainerNames(containers);

		// Container processing Action
		Map<String, String> containersNextState = new HashMap<>(); 
		
		// Loop through all the containers to perform the first iteration
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String[] values = containers.get(conName);
			String schemaVer = values[1];
			// The first pass moves each container through upgrade, then export.snapshot, then
			// uninstall. For CDB$ROOT and PDB$SEED, upgrade leads straight to uninstall, because
			// their metadata cannot be exported. A PDB whose state is "upgrade" is upgraded and
			// exported in the same pass.
			String nextState = values[0];
			
			// we know the next processing step for all containers
			containersNextState.put(conName, nextState);
			
			// check if the container need processing
			if ("upgrade".equals(nextState) || 
					("export.snapshot".equals(nextState) && !CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName))) {
				setContainer(conn, conName, mode, restricted);
				try {
					if (nextState.equals("upgrade")) {
						// update the processing actions
						params.put("use.oraclescript.param", "TRUE");
						upgradeORDS(conn, schemaVer, conName, true);
						
						if (CDB_ROOT.equals(conName) || PDB_SEED.equals(conName)) {
							containersNextState.put(conName, "uninstall");
						}
						else {
							containersNextState.put(conName, "export.snapshot");
						}
					}

					// Cannot export/import metadata for CDB$ROOT and PDB$SEED
					if (!CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName))
					{
						String[] tbs = containersTbs.get(conName);
						params.put("schema.tablespace.default", tbs[0]);
						params.put("schema.tablespace.temp", tbs[1]);
						exportOrImportMetadata(conn, conName, "export.snapshot");
						containersNextState.put(conName, "uninstall");
					}
				} finally {
					resetContainer(conn, conName, mode, restricted);
				}
			}
			
		}

		// update the parameters for execution
		// Set EXCLUDE_USER_PUBLIC, CDB_INSTALL, and USER_PUBLIC_PASS
		params.put("exclude.user.public", "TRUE");
		// From here on, installs exclude the public user, use a fixed public password value and
		// skip the CDB-wide install. The schema tablespaces are set for each container instead.
		params.put("cdb.install", "FALSE");
		params.put("user.public.password", "NONE");
		
		// don't set the schema tablespaces from the container map here
		params.put("user.tablespace.default", "-DEFAULT");
		params.put("user.tablespace.temp", "-DEFAULT");
		
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			// the processing actions can differ and are updated by the first con processing loop but
			// we always skip CDB$ROOT and PDB$SEED
			String nextState = containersNextState.get(conName);
			if ("uninstall".equals(nextState) || 
					("install".equals(nextState) && !CDB_ROOT.equals(conName)) ||
					("import.snapshot".equals(nextState) && !CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName))) {
				setContainer(conn, conName, mode, restricted);
				try {
					if ("uninstall".equals(nextState)) {
						params.put("use.oraclescript.param", "TRUE");
						uninstallORDS(conn, conName);
						containersNextState.put(conName, "install");
					}
					
					// Install is done with use.oraclescript false for non Cdb$Root
					params.put("use.oraclescript.param", "FALSE");
					if (!CDB_ROOT.equals(conName)) {
						if ("install".equals(containersNextState.get(conName))) {
							// Set the container tablespaces
							String[] tbs = containersTbs.get(conName);
							if (tbs == null) {
								throw new Exception("Cannot get the ORDS schema tablespaces for default and temporary");
							}

							// update the current tablespaces
							params.put("schema.tablespace.default", tbs[0]);
							params.put("schema.tablespace.temp", tbs[1]);
							installORDS(conn, conName);
							if (!PDB_SEED.equals(conName)) {
								containersNextState.put(conName, "import.snapshot");								
							}
						}
					}
					
					// skipping CDB$ROOT and PDB$SEED containers
					if (!CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName)) {
						if ("import.snapshot".equals(containersNextState.get(conName))) {
							exportOrImportMetadata(conn, conName, "import.snapshot");
						}
					}
				
				} catch (Throwable e) {
					// ensure that the container will not stay in the READ ONLY/MOUNTED state
					resetContainer(conn, conName, mode, restricted);
					throw e;
				} 

				// done after installORDS() and exportOrImportMetadata() calls
				resetContainer(conn, conName, mode, restricted);
			}
		}

		log(InstallerMessages.format("CON_MIGRATE_COMPLETED", productVersion,
				formatElaspedTime(System.currentTimeMillis() - processTime)));
	}
	
	
	//get a list of current containers tablespaces
	private Map<String, String[]> getContainersTablespaces(String tbsKey) throws Exception {

		Map<String, String[]> containers = new LinkedHashMap<>();

		String containersStr = params.get(tbsKey);
		LOG.fine("containersStr: " + containersStr);

		if (!NullOrEmpty.nullOrEmpty(containersStr)) {
			String conSeparator = "\\^";
			String conDelimiter = "\\|";

			// The input has the form "name^default^temp|name^default^temp", for example
			// "PDB1^USERS^TEMP" gives {"USERS", "TEMP"}. An entry with fewer than three fields
			// throws ArrayIndexOutOfBoundsException.
			String[] containerLst = containersStr.split("\\|");
			for (String container : containerLst) {
				String[] info = container.split(conSeparator);
				String name = info[0];
				String[] conInfo = new String[2];
				conInfo[DEFAULT_TBS_NDX] = info[1];
				conInfo[TEMP_TBS_NDX] = info[2];
				containers.put(name, conInfo);
			}
		}
		LOG.fine("Total containers: " + containers.size());

		return containers;
	}

	
	//switch the session to the given container, opening it read write if needed
	private void setContainer(Connection conn, String conName, String mode, String restrictedColumn) throws Exception {

		try (Statement alterStmt = ((OracleConnection) conn).createStatement();) {
			// a container that is read only or mounted has to be reopened
			// read write from CDB$ROOT before it can be processed
			if (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) {
				// Opening a pluggable database has to be issued from CDB$ROOT, so the session
				// moves there first even when it was sitting in another container.
				alterStmt.executeUpdate("alter session set container = CDB$ROOT");
			
				if (conName.equals(PDB_SEED)) {
					// set the container to enable the oracle script
					alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = TRUE");
				}
				StringBuilder ddl = new StringBuilder();
				String restricted = "";

				// Open read write
				if (mode.equals(MOUNTED)
						|| (!NullOrEmpty.nullOrEmpty(restrictedColumn) && restrictedColumn.equalsIgnoreCase("YES"))) {
					restricted = RESTRICTED;
				}
				ddl.append("alter pluggable database ").append("\"").append(conName).append("\"")
						.append(" open read write ").append(restricted).append(" force");
				if (this.isRAC) {
					ddl.append(" instances=all");
				}
				alterStmt.executeUpdate(ddl.toString());
			}

			// set the container user for processing
			alterStmt.executeUpdate("alter session set container = \"" + conName + "\"");

			if (!CDB_ROOT.equals(conName)) {
				// disable PDB lockdown mode
				checkDisablePdbLockDown(conn, conName);
			}
		}
	}

	private void setContainerToRoot(Connection conn) throws Exception {
		try (Statement alterStmt = ((OracleConnection) conn).createStatement();) {
			alterStmt.executeUpdate("alter session set container = CDB$ROOT");
		}
	}

	
	//restore the original open mode of the container
	private void resetContainer(Connection conn, String conName, String mode, String restricted) throws Exception {
		try {
			if (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) {
				
				StringBuilder ddl = new StringBuilder();

				try (Statement alterStmt = ((OracleConnection) conn).createStatement();) {
					// Each container is put back into the mode it had before processing. A READ
					// ONLY container is reopened read only, restricted again if it was. A MOUNTED
					// container is closed, with lockdown re-enabled before the close.
					if (mode.equals(READ_ONLY)) {
						ddl.append("alter pluggable database ").append("\"").append(conName).append("\"")
								.append(" open ").append(mode);
						if (!NullOrEmpty.nullOrEmpty(restricted) && restricted.equals("YES")) {
							ddl.append(' ').append(RESTRICTED);
						}
						ddl.append(" force");
					} else if (mode.equals(MOUNTED)) {
						if (!CDB_ROOT.equals(conName)) {
							checkEnablePdbLockDown(conn, conName);
						}

						ddl.append("alter pluggable database ").append("\"").append(conName).append("\"")
								.append(" close force");
					}
					if (this.isRAC) {
						ddl.append(" instances=all");
					}
					alterStmt.executeUpdate(ddl.toString());
					// This undoes the _ORACLE_SCRIPT setting that setContainer made for PDB$SEED.
					// Like that setting, it runs only when the seed was read only or mounted.
					if (conName.equals(PDB_SEED)) {
						alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = FALSE");
					}
				}
			}

		} finally {
			// the PDB lockdown was already enabled above if MOUNTED
			if (!mode.equals(MOUNTED) && !CDB_ROOT.equals(conName)) {
				checkEnablePdbLockDown(conn, conName);
			}
		}
	}

	
	// Ensure that CDB$ROOT is returned at position 0
	// PDB$SEED at position 1 for CDB processing install, upgrade
	private List<String> orderContainerNames(Map<String, String[]> containers) {
		List<String> conNames = new ArrayList<>();
		if (containers.containsKey(CDB_ROOT)) {
			conNames.add(CDB_ROOT);
		}
		if (containers.containsKey(PDB_SEED)) {
			conNames.add(PDB_SEED);
		}
		// The order is CDB$ROOT, then PDB$SEED, then the rest in map insertion order. Root and
		// seed are added only when present.
		for (String n : containers.keySet()) {
			if (!n.equals(CDB_ROOT) && !n.equals(PDB_SEED)) {
				conNames.add(n);
			}
		}

		return conNames;
	}
	
	private List<String> orderContainerNames(Map<String, String[]> containers, Map<String, String[]> gatewayInfo) {
		List<String> conNames = new ArrayList<>();
		if (containers.containsKey(CDB_ROOT)) {
			conNames.add(CDB_ROOT);
		}
		if (containers.containsKey(PDB_SEED)) {
			conNames.add(PDB_SEED);
		}
		for (String n : containers.keySet()) {
			if (!n.equals(CDB_ROOT) && !n.equals(PDB_SEED)) {
				conNames.add(n);
			}
		}
        //adding remaining containers who have plsql gateway but not having a process
        for (String name : gatewayInfo.keySet()) {
            if (!conNames.contains(name)) {
                conNames.add(name);
            }
        }
		return conNames;
	}

	//get a list of containers to process
	private Map<String, String[]> getContainersToProcess() throws Exception {
		Map<String, String[]> containers = new LinkedHashMap<>();

		String containersStr = params.get("containers.info");
		LOG.fine("containersStr: " + containersStr);

		if (!NullOrEmpty.nullOrEmpty(containersStr)) {
			String conSeparator = "\\^";
			String conDelimiter = "\\|";

			String[] containerLst = containersStr.split("\\|");
			for (String container : containerLst) {
				// Each entry has the form "name^action^version", for example "PDB1^install^null"
				// gives {"install", ""}. The literal text null becomes an empty version. Slot 0
				// holds the action even though it is indexed with CON_ID_NDX.
				String[] info = container.split(conSeparator);
				String name = info[0];
				String[] conInfo = new String[2];
				conInfo[CON_ID_NDX] = info[1]; // installType value
				if (!info[2].equals("null")) {
					conInfo[VERSION_NDX] = info[2]; // container version value
				} else {
					conInfo[VERSION_NDX] = ""; // container version value
				}
				containers.put(name, conInfo);
			}
		}
		LOG.fine("Total containers: " + containers.size());

		return containers;
	}

	//get a list of containers open mode
	private Map<String, String[]> getContainersInfo(Connection conn) throws Exception {
		// The insertion order of the LinkedHashMap keeps the con_id order from the query. Each
		// value is {con_id, open_mode, restricted}, keyed by container name.
		Map<String, String[]> containers = new LinkedHashMap<>();

		// let's fetch the open mode for the containers
		try (PreparedStatement stmt = conn.prepareStatement(CONTAINERS_INFO_SQL);) {
			try (ResultSet rs = stmt.executeQuery();) {
				while (rs.next()) {
					String[] info = new String[3];
					info[CON_ID_NDX] = rs.getString("con_id");
					info[CON_MODE_NDX] = rs.getString("open_mode");
					info[CON_RESTRICTED_NDX] = rs.getString("restricted");
					String name = rs.getString("name");
					containers.put(name, info);
				}
			}
		}
		
		return containers;
	}
	
	// check if the RAC is enabled
	private boolean checkRACEnabled(Connection conn) throws Exception {
		boolean enabled = false;

		try (Statement stmt = conn.createStatement();) {
			try (ResultSet rs = stmt
					.executeQuery("select value from v$parameter where lower(name)='cluster_database'");) {
				// cluster_database info returns TRUE if RAC is enabled
				if (rs.next()) {
					String value = rs.getString(1);
					// On RAC, every open and close statement gets "instances=all", so the mode
					// changes on all instances.
					if (!NullOrEmpty.nullOrEmpty(value) && value.trim().toLowerCase().equals("true")) {
						enabled = true;
					}
				}
			}
		}
		return enabled;
	}

	// write the process containers info list
	private void writeRestartProperties(String processType, boolean showFileMsg) throws Exception {
		
		if (!NullOrEmpty.nullOrEmpty(params.get("containers.info"))) {
			Properties restartProps = new Properties();
			
			// save the list of containers to process
			restartProps.put("container.process.list", params.get("containers.info"));
			
			// if something was processed, save in the restart info the
			// list of completed containers
			if (!NullOrEmpty.nullOrEmpty(conCompleted) && conCompleted.length() > 0) {
				restartProps.put("container.completed.list", conCompleted.toString());
			}
			if (!NullOrEmpty.nullOrEmpty(processType) &&
						"cdb.migrate".equals(processType)) {
				if (!NullOrEmpty.nullOrEmpty(params.get("container.schema.tablespaces"))) {
					restartProps.put("container.schema.tablespaces", params.get("container.schema.tablespaces"));
				}
			}
			// The timestamp goes down to milliseconds, so restart files from separate runs get
			// distinct names.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSSSS");
			String df = fmt.format(Calendar.getInstance().getTime());
			String restartFolder = "";
			if (!NullOrEmpty.nullOrEmpty(params.get("log.folder"))) {
				restartFolder = LogFolder.getLogFolder(params.get("log.folder"));
			} else {
				restartFolder = LogFolder.getLogFolder(war);
			}
			String logFileName = restartFolder + File.separator + "ords_restart_" + df + ".properties";
			// announce the restart file when requested
			if (showFileMsg) {
				log(InstallerMessages.format("RESTART_FILE_CREATED", logFileName));
			}
			
			File file = Files.file(logFileName);
			try (OutputStream out = Files.outputStream(file);) {
				restartProps.store(out, null);
			}
		} else {
			LOG.fine("writeRestartProperties(), The container info list does not exist.");
		}
	}

	private void log(String msg) {
		if (isConsoleAvail)
			LOG.console(msg);
		else
			LOG.info(msg);
	}



}
