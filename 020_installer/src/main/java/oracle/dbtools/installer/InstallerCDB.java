/*
 * Runs installer operations (install, upgrade, uninstall, validate, migrate and password reset)
 * across the containers of an Oracle multitenant database over one JDBC connection. processCDB
 * parses the "containers.info" parameter into an ordered map from container name to [process type,
 * schema version], opens the log stream, detects RAC, and dispatches on the "installer" parameter.
 * Each operation reads open mode and restricted flag from v$containers and orders names so
 * CDB$ROOT and PDB$SEED come first. For each container it calls setContainer, does the work
 * through inherited calls such as install or upgrade, then calls resetContainer in a finally block
 * so the open mode and lockdown state are restored after failures too. Builder creates instances
 * with an optional log folder.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

public class InstallerCDB extends InstallerBase {

	/**
	 * Name of the root container, used both as a map key and verbatim in "alter session set
	 * container" statements.
	 */
	public static final String CDB_ROOT = "CDB$ROOT";

	/**
	 * One row per container ordered by con_id; getContainersInfo keys rows by name in a
	 * LinkedHashMap, so that order survives into orderContainerNames when it is given the
	 * container info map.
	 */
	private static final String CONTAINERS_INFO_SQL =
		"select con_id, name, open_mode, restricted from v$containers order by con_id";

	/**
	 * open_mode values compared against v$containers; a container in MOUNTED or READ ONLY mode is
	 * reopened read write by setContainer and put back by resetContainer.
	 */
	private static final String MOUNTED = "MOUNTED";
	private static final String READ_ONLY = "READ ONLY";
	private static final String RESTRICTED = "RESTRICTED";
	private static final String PDB_SEED = "PDB$SEED";

	/**
	 * Positions in the three-element arrays built by getContainersInfo.
	 */
	private static final int CON_ID_NDX = 0;
	private static final int CON_MODE_NDX = 1;
	private static final int CON_RESTRICTED_NDX = 2;

	/**
	 * Positions in the two-element arrays built by getContainersTablespaces.
	 */
	private static final int DEFAULT_TBS_NDX = 0;
	private static final int TEMP_TBS_NDX = 1;

	/**
	 * Position of the schema version in arrays from getContainersToProcess; position 0 holds the
	 * process type.
	 */
	private static final int VERSION_NDX = 1;

	InstallerCDB(Log log, String processType, String logFolder) throws Exception {
		super(log, processType, logFolder);
	}

	/**
	 * Returns without error when the "installer" type or the parsed container list is empty, so
	 * password reset also needs at least one listed container to run; other failures are logged
	 * and rethrown.
	 */
	public void processCDB(Map<String, String> params) throws Exception {

		String processType = params.get("installer");
		if (NullOrEmpty.nullOrEmpty(processType)) {
			installerLog.log().severe("Installer Error - The CDB processing type is null.");
			return;
		}

		// The result is a mutable LinkedHashMap in input order; cdbUpgrade may add a CDB$ROOT
		// entry to it.
		Map<String, String[]> containers = getContainersToProcess(params.get("containers.info"));
		if (NullOrEmpty.nullOrEmpty(containers)) {
			installerLog.log().fine("Container Info is empty.  Nothing to process.");
			return;
		}

		// The connection and the log stream stay open for the main operation and the optional
		// password reset, and both are closed when processCDB finishes.
		try (Connection conn = getConnection(params)) {

			// Writes to the configured log file when one exists, otherwise to the console.
			try (BufferedOutputStream bos = installerLog.getLogFile() != null
				? installerLog.outputToFile(installerLog.getLogFile()) : installerLog.outputToConsole()) {

				// Detected once; every open or close DDL issued later appends "instances=all" when
				// this is true.
				boolean isRAC = checkRACEnabled(conn);

				installerLog.logHeader(bos, processType, params.get("schema.version"),
					params.get("db.product"), params.get("db.version"));

				// "cdb.validate" is served by cdbRepair; a type matching no case does nothing
				// here, and only the password reset below may still run.
				switch (processType) {
					case "cdb.install":
						cdbInstall(params, conn, containers, bos, isRAC);
						break;
					case "cdb.upgrade":
						cdbUpgrade(params, conn, containers, bos, isRAC);
						break;
					case "cdb.uninstall":
						cdbUninstall(params, conn, containers, bos, isRAC);
						break;
					case "cdb.validate":
						cdbRepair(params, conn, containers, bos, isRAC);
						break;
					case "cdb.migrate":
						cdbToPDBMigrate(params, conn, containers, bos, isRAC);
						break;
				}

				// Runs after the main operation on the same session, which may still be inside the
				// last processed container, so the session is moved back to the root first unless
				// the type is "none".
				if (isResetPasswords(params)) {
					if (!"none".equals(processType)) {
						setContainerToRoot(conn);
					}

					cdbResetPasswords(params, conn, containers, bos, isRAC);
				}

				if (installerLog.getLogFile() != null) {
					installerLog.log(InstallerMessages.format(
						"LOG_FILE_CREATED", installerLog.getLogFile().getAbsolutePath()));
				}

			}

		}
		catch (Exception e) {
			// Logs the message before rethrowing so the failure reaches both the installer log and
			// the caller.
			installerLog.log().severe(e.getMessage());
			throw e;
		}
	}


	/**
	 * Requires CDB$ROOT in the container list and fails before any work otherwise. A local proxy
	 * user gets cdb.install and use.oraclescript.param set to FALSE and the root is entered but
	 * not installed; otherwise both flags are TRUE. A container listed only in the gateway info
	 * has no process type and gets gateway work only.
	 */
	private void cdbInstall(Map<String, String> params, Connection conn, Map<String, String[]> containers,
		BufferedOutputStream bos, boolean isRAC) throws Exception {

		if (!containers.containsKey(CDB_ROOT)) {
			throw new Exception(InstallerMessages.getString("ERROR_MISSING_CDBROOT"));
		}

		// Start time handed to completedProcess for the completion report.
		long installTime = Clock.systemDefaultZone().millis();

		ImmutableMap.Builder<String, String> paramBld = Immutables.maps().builder();
		paramBld.add(params);

		boolean islocalProxyUser = "true".equals(params.get("local.proxy.user"));
		if (islocalProxyUser) {
			// "false".toUpperCase() yields "FALSE"; the flags are stored as upper-case strings.
			paramBld.add("cdb.install", "false".toUpperCase());
			paramBld.add("use.oraclescript.param", "false".toUpperCase());
		}
		else {
			paramBld.add("cdb.install", "true".toUpperCase());
			paramBld.add("use.oraclescript.param", "true".toUpperCase());
		}

		Map<String, String> paramMap = paramBld.build();

		// get info for all containers in the database
		String dbVersion = paramMap.get("db.version");

		// Every name processed below must appear in v$containers, since its open mode and
		// restricted flag are read from this map without a null check.
		Map<String, String[]> containersInfo = getContainersInfo(conn);

		Map<String, String[]> gatewayInfo = getGatwayInfo(paramMap.get("gateway.info"));

		// Containers from the gateway info that are not in the process list are appended after the
		// listed ones.
		List<String> conNamesList = orderContainerNames(containers, gatewayInfo);

		for (String conName : conNamesList) {
			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String processType = null;

			String gatewayConfigType = null;
			String gatewayUser = null;

			// The array comes from getContainersToProcess; index 0 is the process type.
			String[] values = containers.get(conName);
			if (values != null ) {
				processType = values[0];
			}

			// check if gateway for conName
			String[] gateway = gatewayInfo.get(conName);
			// Gateway arrays are read as [config type, user].
			if (gateway != null) {
				gatewayConfigType = gateway[0];
				gatewayUser = gateway[1];
			}

			// Called outside the try, so resetContainer only runs once the container was entered
			// successfully.
			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				if (processType != null) {

					// The root is the only container for which install is passed true, and it is
					// skipped entirely for a local proxy user.
					if (CDB_ROOT.equals(conName)) {
						if (!islocalProxyUser) {
							install(paramMap, conn, conName, true, bos);
						}
					}
					else {
						install(paramMap, conn, conName, false, bos);
					}
				}

				// Configure or remove the PL/SQL gateway for this container
				if (gatewayConfigType != null) {

					// Gateway parameters are derived from the merged map so the cdb.install and
					// oracle-script flags set above also reach them.
					Map<String, String> gatewayMap = getPlSqlConfigureParams(
						paramMap, gatewayUser, gatewayConfigType);

					if ("configure.gateway".equals(gatewayConfigType)) {
						configurePlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					}
					else if ("remove.gateway".equals(gatewayConfigType)) {
						removeConfiguredPlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					}
				}

			}

			finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}

		}

		completedProcess(bos, "cdb.install", params.get("product.version"), installTime,
			"CLI_CON_INSTALL_COMPLETED");

	}

	/**
	 * Upgrades each listed container and always includes the root; when the root is missing, it is
	 * added as an "upgrade" entry that borrows the schema version of the first listed container.
	 * For example, a list holding only PDB1 with version V gains CDB$ROOT -> ["upgrade", V], and
	 * the root is then processed first. processCDB has already returned on an empty list, so the
	 * iterator always has a first entry here.
	 */
	private void cdbUpgrade(Map<String, String> params, Connection conn, Map<String, String[]> containers,
		BufferedOutputStream bos, boolean isRAC) throws Exception {

		long upgradeTime = Clock.systemDefaultZone().millis();

		boolean islocalProxyUser = "true".equals(params.get("local.proxy.user"));
		String dbVersion = params.get("db.version");

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		// Make sure the CDB$ROOT is upgraded too, using the schema version of the first container.
		if (!containers.containsKey(CDB_ROOT)) {
			String[] info = containers.entrySet().iterator().next().getValue();
			String[] conInfo = new String[2];
			conInfo[0] = "upgrade";
			conInfo[1] = info[1];
			containers.put(CDB_ROOT, conInfo);
		}

		Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));

		List<String> conNamesList = orderContainerNames(containers, gatewayInfo);

		for (String conName : conNamesList) {
			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String processType = null;
			String schemaVer = null;

			String gatewayConfigType = null;
			String gatewayUser = null;

			// Get the process type for this container
			String[] values = containers.get(conName);
			if (values != null) {
				processType = values[0];
				schemaVer = values[1];
			}

			// check if gateway for conName
			String[] gateway = gatewayInfo.get(conName);
			gatewayConfigType = gateway != null ? gateway[0] : null;
			gatewayUser = gateway != null ? gateway[1] : null;

			installerLog.log().fine("cdbUpgrade, conName=" + conName + " schemaVer=" + schemaVer +
				" processType=" + processType + " mode= " + mode + " restricted= " + restricted +
				" gatewayUser=" + gatewayUser + " gatewayConfigType=" + gatewayConfigType);

			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				// Built per container because use.oraclescript.param differs by process type:
				// FALSE for "upgrade", TRUE for "install" unless the user is a local proxy, and
				// absent for any other type.
				ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().builder();
				paramBldr.add(params);

				if (islocalProxyUser) {
					paramBldr.add("cdb.install", "false".toUpperCase());
				}
				else {
					paramBldr.add("cdb.install", "true".toUpperCase());
				}

				// Remains null for a gateway-only container and for the root of a local proxy
				// user, since no branch below builds it in those cases.
				Map<String, String> paramMap = null;

				if (processType != null) {
					if ("upgrade".equals(processType)) {
						// For a local proxy user the root is never upgraded or installed; every
						// other container is.
						if (!islocalProxyUser || !CDB_ROOT.equals(conName)) {
							paramBldr.add("use.oraclescript.param", "false".toUpperCase());

							paramMap = paramBldr.build();

							// Every upgraded container, root or not, is passed true here, unlike
							// cdbInstall.
							upgrade(paramMap, conn, schemaVer, conName, true, bos);
						}
					}
					else if ("install".equals(processType)) {
						if (!islocalProxyUser || !CDB_ROOT.equals(conName)) {
							if (islocalProxyUser) {
								paramBldr.add("use.oraclescript.param", "false".toUpperCase());
							}
							else {
								paramBldr.add("use.oraclescript.param", "true".toUpperCase());
							}

							paramMap = paramBldr.build();

							install(paramMap, conn, conName, false, bos);
						}
					}
					else {
						paramMap = paramBldr.build();
					}

				}

				// Configure or remove the PL/SQL gateway for this container
				if (gatewayConfigType != null) {

					Map<String, String> gatewayMap = getPlSqlConfigureParams(
						paramMap, gatewayUser, gatewayConfigType);

					if ("configure.gateway".equals(gatewayConfigType)) {
						configurePlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					}
					else if ("remove.gateway".equals(gatewayConfigType)) {
						removeConfiguredPlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					}
				}
			}
			finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}

		completedProcess(bos, "cdb.upgrade", params.get("product.version"), upgradeTime,
			"CLI_CON_UPGRADE_COMPLETED");

	}

	/**
	 * Uninstalls listed containers in root, seed, then the other containers in list order.
	 * checkUninstallParams only runs when there is something to uninstall. Boolean.valueOf accepts
	 * "true" in any case, so "TRUE" counts as a local proxy user here, whereas cdbInstall and
	 * cdbUpgrade need exactly "true".
	 */
	private void cdbUninstall(Map<String, String> params, Connection conn, Map<String, String[]> containers,
		BufferedOutputStream bos, boolean isRAC) throws Exception {

		long uninstallTime = Clock.systemDefaultZone().millis();

		String dbVersion = params.get("db.version");

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		List<String> conNamesList = orderContainerNames(containers);

		Map<String, String> updParams = (conNamesList.isEmpty() ? params : checkUninstallParams(params));

		ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().builder();
		paramBldr.add(updParams);

		boolean islocalProxyUser = Boolean.valueOf(params.get("local.proxy.user"));

		if (islocalProxyUser) {
			paramBldr.add("cdb.install", "false".toUpperCase());
		} else {
			paramBldr.add("cdb.install", "true".toUpperCase());
		}

		Map<String, String> uninstallParams = paramBldr.build();

		for (String conName : conNamesList) {

			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				// One parameter map is shared by all containers because nothing in it depends on
				// the container.
				uninstall(uninstallParams, conn, conName, bos);
			}
			finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}

		completedProcess(bos, "cdb.uninstall", params.get("product.version"), uninstallTime,
			"CLI_CON_UNINSTALL_COMPLETED");

	}

	/**
	 * Runs repair for each listed container with use.oraclescript.param forced to FALSE and
	 * cdb.install chosen by the local proxy flag. Unless the user is a local proxy or
	 * "pdb.exclude" names PDB$SEED in any letter case, the list must contain PDB$SEED, and the
	 * method fails before touching any container otherwise.
	 */
	private void cdbRepair(Map<String, String> params, Connection conn, Map<String, String[]> containers,
		BufferedOutputStream bos, boolean isRAC) throws Exception {

		Map<String, String> overrideParams = Maps.toMap(new String[] {
			"use.oraclescript.param",
			"false".toUpperCase()
		});

		boolean islocalProxyUser = Boolean.valueOf(params.get("local.proxy.user"));
		if (islocalProxyUser) {
			overrideParams.put("cdb.install", "false".toUpperCase());
		}
		else {
			overrideParams.put("cdb.install", "true".toUpperCase());
		}

		Map<String, String> repairParams = Maps.merge(params, overrideParams);

		boolean excludePdbSeed = false;
		String excludePDBStr = repairParams.get("pdb.exclude");
		if (!NullOrEmpty.nullOrEmpty(excludePDBStr)) {
			// Substring match on the upper-cased value, so "pdb$seed,PDB1" also excludes the seed.
			if (excludePDBStr.toUpperCase().contains(PDB_SEED)) {
				excludePdbSeed = true;
			}
		}

		if (!islocalProxyUser && !excludePdbSeed) {
			// Make sure the PDB$SEED is included in the validation
			if (!containers.containsKey(PDB_SEED)) {
				throw new Exception(InstallerMessages.getString("ERROR_MISSING_PDBSEED"));
			}
		}

		long validateTime = Clock.systemDefaultZone().millis();
		String dbVersion = params.get("db.version");

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		List<String> conNamesList = orderContainerNames(containers);

		for (String conName : conNamesList) {

			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String[] values = containers.get(conName);
			// Schema version as parsed; an input of "null" reaches repair as an empty string.
			String schemaVer = values[1];

			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				repair(repairParams, conn, schemaVer, conName, bos);
			}
			finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}

		completedProcess(bos, "cdb.validate", params.get("product.version"), validateTime,
			"CLI_CON_REPAIR_COMPLETED");

	}

	/**
	 * Covers every container reported by v$containers, not only the listed ones, ordered root,
	 * seed, then con_id order. Listed containers whose process type is "install" get
	 * user.public.password set to a skip marker, so accounts created by the install just run keep
	 * their passwords.
	 */
	private void cdbResetPasswords(Map<String, String> params, Connection conn, Map<String, String[]> containers,
		BufferedOutputStream bos, boolean isRAC) throws Exception {

		long validateTime = Clock.systemDefaultZone().millis();
		String dbVersion = params.get("db.version");

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		List<String> conNamesList = orderContainerNames(containersInfo);

		for (String conName : conNamesList) {

			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().builder();
			paramBldr.add(params);

			// The list may be empty or lack this container, in which case the parameters pass
			// through unchanged.
			if (!NullOrEmpty.nullOrEmpty(containers) && containers.containsKey(conName)) {
				String[] values = containers.get(conName);
				String processType = values[0];

				if ("install".equals(processType)) {
					// skip the password reset for containers that were just installed
					paramBldr.add("user.public.password", "<<SKIP_RESET>>");
				}

			}

			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				resetPasswords(paramBldr.build(), conn, conName, bos);
			}
			finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}

		completedProcess(bos, "reset.passwords", params.get("product.version"), validateTime,
			"CLI_CON_RESET_PASSWD_COMPLETED");

	}

	/**
	 * Migrates the schema in two passes driven by a per-container state map. Pass one upgrades
	 * where the listed state is "upgrade" and exports a metadata snapshot from each ordinary PDB;
	 * pass two uninstalls, reinstalls and imports the snapshot. params is one mutable copy shared
	 * across containers, so a value put for one container, such as a tablespace, stays set for
	 * later ones.
	 */
	private void cdbToPDBMigrate(Map<String, String> installerParams, Connection conn,
		Map<String, String[]> containers, BufferedOutputStream bos, boolean isRAC) throws Exception {

		long processTime = Clock.systemDefaultZone().millis();

		Map<String, String> params = new LinkedHashMap<>();
		params.putAll(installerParams);

		// get info for all containers in the database
		String dbVersion = params.get("db.version");

		// Get container schema tablespaces
		Map<String, String[]> containersTbs = getContainersTablespaces(params.get("container.schema.tablespaces"));

		Map<String, String[]> containersInfo = getContainersInfo(conn);

		List<String> conNamesList = orderContainerNames(containers);

		// Next step per container; states move upgrade -> export.snapshot -> uninstall -> install
		// -> import.snapshot, with the root and seed skipping the export and import steps.
		Map<String, String> containersNextState = new HashMap<String, String>();

		// If upgrade is needed, upgrade then switch to uninstall
		for (String conName : conNamesList) {

			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String[] values = containers.get(conName);
			String schemaVer = values[1];
			String nextState = values[0];

			containersNextState.put(conName, nextState);

			// && binds tighter than ||, so this is true for any "upgrade" entry, or for an
			// ordinary PDB already listed as "export.snapshot".
			if (	"upgrade".equals(nextState) ||
					!"CDB$ROOT".equals(conName) && !"PDB$SEED".equals(conName) && "export.snapshot".equals(nextState)) {
				Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
				try {
					if (nextState.equals("upgrade")) {
						params.put("use.oraclescript.param", "true".toUpperCase());
						upgrade(params, conn, schemaVer, conName, /* isCDB */true, bos);

						// Mark the next step after the upgrade
						if (!"CDB$ROOT".equals(conName) && !"PDB$SEED".equals(conName)) {
							containersNextState.put(conName, "export.snapshot");
						} else {
							containersNextState.put(conName, "uninstall");
						}
					}
					// Runs for ordinary PDBs whether or not they were upgraded, so each one needs
					// an entry in container.schema.tablespaces; the exported snapshot is what pass
					// two imports after reinstalling.
					if (!"CDB$ROOT".equals(conName) && !"PDB$SEED".equals(conName)) {
						String[] tbs = containersTbs.get(conName);
						params.put("schema.tablespace.default", tbs[DEFAULT_TBS_NDX]);
						params.put("schema.tablespace.temp", tbs[TEMP_TBS_NDX]);
						exportOrImportMetadata(params, conn, conName, "export.snapshot", bos);
						containersNextState.put(conName, "uninstall");
					}
				} finally {
					resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
				}
			}
		}

		// Set install parameters.

		params.put("exclude.user.public", "true".toUpperCase());
		// From here on every step uses these install-phase settings; the root is never reinstalled
		// in pass two.
		params.put("cdb.install", "false".toUpperCase());

		// user specific installer parameters

		params.put("user.public.password", "none");
		params.put("user.tablespace.default", "-DEFAULT");
		params.put("user.tablespace.temp", "-DEFAULT");

		// ORDS Schema container uninstall, install and import

		for (String conName : conNamesList) {
			// Need to get the status of the remote connection to setup the environment properly
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String nextState = containersNextState.get(conName);

			// Trace for PDB1 listed as "upgrade": pass one upgrades and exports it, leaving
			// "uninstall"; here it is uninstalled, marked "install", installed, marked
			// "import.snapshot", then imported, all inside one set/reset of the container.
			// PDB$SEED listed as "upgrade" is upgraded, uninstalled and installed but never
			// imported; the root is only uninstalled.
			if	( 	"uninstall".equals(nextState) ||
					"install".equals(nextState) && !"CDB$ROOT".equals(conName) ||
					"import.snapshot".equals(nextState) && !"CDB$ROOT".equals(conName) && !"PDB$SEED".equals(conName) ) {
				Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
				try {
					if ("uninstall".equals(nextState)) {
						params.put("use.oraclescript.param", "true".toUpperCase());
						uninstall(params, conn, conName, bos);
						containersNextState.put(conName, "install");
					}
					// Install
					params.put("use.oraclescript.param", "false".toUpperCase());
					if (!"CDB$ROOT".equals(conName) && "install".equals(containersNextState.get(conName))) {
						String[] tbs = containersTbs.get(conName);
						// The install needs both tablespaces, so a container missing from
						// container.schema.tablespaces fails here before install is called.
						if (tbs == null) {
							throw new Exception("Cannot get the ORDS schema tablespaces for default and temporary");
						}
						params.put("schema.tablespace.default", tbs[DEFAULT_TBS_NDX]);
						params.put("schema.tablespace.temp", tbs[TEMP_TBS_NDX]);
						install(params, conn, conName, false, bos);
						if (!"PDB$SEED".equals(conName)) {
							containersNextState.put(conName, "import.snapshot");
						}
					}
					if (!"CDB$ROOT".equals(conName) && !"PDB$SEED".equals(conName) && "import.snapshot".equals(containersNextState.get(conName))) {
						exportOrImportMetadata(params, conn, conName, "import.snapshot", bos);
					}
				} 
				finally {
					// Restore the container's open mode and lockdown state
					resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
				}
			}
		}
		completedProcess(bos, "cdb.migrate", params.get("product.version"), processTime,
				"CLI_CON_MIGRATE_COMPLETED");
	}

	/*
	 * containersStr - PDB1^DEFAULT^TEMP1|PDB2^DEFAULT^TEMP1
	 */
	private Map<String, String[]> getContainersTablespaces(String containersStr) throws Exception {

		// Parses "name^default^temp" entries separated by "|" into name -> [default tablespace,
		// temp tablespace], keeping input order. For example "PDB1^USERS^TEMP" gives PDB1 ->
		// ["USERS", "TEMP"]. Null or empty input gives an empty map, a repeated name keeps its
		// last entry, and each entry needs all three fields or the array access throws.
		Map<String, String[]> containers = new LinkedHashMap<>();

		installerLog.log().fine("containersStr: " + containersStr);

		if (!NullOrEmpty.nullOrEmpty(containersStr)) {
			String conSeparator = "\\^";
			String conDelimiter = "\\|";
			String[] containerLst = containersStr.split(conDelimiter);
			for (String container : containerLst) {
				String[] info = container.split(conSeparator);
				// name^default tbs^temp tbs
				String name = info[0];
				String[] conInfo = new String[2];
				conInfo[DEFAULT_TBS_NDX] = info[1];
				conInfo[TEMP_TBS_NDX] = info[2];
				containers.put(name, conInfo);
			}
		}

		installerLog.log().fine("Total containers: " + containers.size());

		return containers;
	}

	/**
	 * A READ ONLY or MOUNTED container is first reopened read write from the root, forcing
	 * RESTRICTED when it was mounted or flagged restricted; for example, a mounted PDB1 without
	 * RAC gets "alter pluggable database "PDB1" open read write RESTRICTED force". The session
	 * then moves into the container. For any container but the root, lockdown is disabled and the
	 * returned map records what resetContainer must restore; the root gets an empty map.
	 */
	private Map<String, String> setContainer(Connection conn, String conName,
		String mode, String restrictedColumn, String dbVersion, boolean isRAC) throws Exception {
		// if the container is not open then we temporarily open it read/write
		try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
			if (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) {
				alterStmt.executeUpdate("alter session set container = " + CDB_ROOT);

				// Need to enable oracle script internal parameter when processing the seed PDB
				if (conName.equals(PDB_SEED)) {
					// The seed needs this session setting while it is reopened; it is turned off
					// again once the session is inside the seed.
					alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = TRUE");
				}

				StringBuilder ddl = new StringBuilder();
				String restricted = "";
				if (mode.equals(MOUNTED) || !NullOrEmpty.nullOrEmpty(restrictedColumn)
					&& restrictedColumn.equalsIgnoreCase("YES")) {
					restricted = RESTRICTED;
				}
				ddl.append("alter pluggable database ")
					.append("\"")
					.append(conName)
					.append("\"")
					.append(" open read write ")
					.append(restricted)
					.append(" force");
				if (isRAC) {
					ddl.append(" instances=all");
				}
				alterStmt.executeUpdate(ddl.toString());
			}
			// switch the session to the target container
			alterStmt.executeUpdate("alter session set container = \"" + conName + "\"");

			if (!CDB_ROOT.equals(conName)) {
				if (conName.equals(PDB_SEED)) {
					alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = FALSE");
				}
				return checkDisablePdbLockDown(conn, conName, dbVersion);
			}
		}

		return Maps.empty();
	}

	/**
	 * Used before password reset because earlier operations leave the session in the last
	 * processed container.
	 */
	private void setContainerToRoot(Connection conn) throws Exception {
		try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
			alterStmt.executeUpdate("alter session set container = " + CDB_ROOT);
		}
	}

	/**
	 * Puts a container back to the open mode that setContainer found: READ ONLY is reopened read
	 * only, restricted again when the flag was exactly "YES", and MOUNTED is closed. Containers
	 * that were already read write get no DDL. The finally block re-enables lockdown for every
	 * non-root container that was not mounted, even when the DDL fails.
	 */
	private void resetContainer(Connection conn, String conName,
		String mode, String restricted, Map<String, String> lockdownMap, boolean isRAC) throws Exception {
		try {

			if (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) {
				StringBuilder ddl = new StringBuilder();
				try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
					if (mode.equals(READ_ONLY)) {
						ddl.append("alter pluggable database ")
							.append("\"")
							.append(conName)
							.append("\"")
							.append(" open ")
							.append(mode);
						if (!NullOrEmpty.nullOrEmpty(restricted) && restricted.equals("YES")) {
							ddl.append(' ')
								.append(RESTRICTED);
						}
						ddl.append(" force");
					}
					else if (mode.equals(MOUNTED)) {
						// Need to enable the lockdown profiles to the location that existed before
						// the pdb was opened by the worker process.
						if (!CDB_ROOT.equals(conName))
							checkEnablePdbLockDown(conn, conName, lockdownMap);

						ddl.append("alter pluggable database ")
							.append("\"")
							.append(conName)
							.append("\"")
							.append(" close force");
					}
					if (isRAC) {
						ddl.append(" instances=all");
					}
					alterStmt.executeUpdate(ddl.toString());

					// Need to disable the oracle script for the seed PDB
					if (conName.equals(PDB_SEED)) {
						alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = FALSE");
					}
				}
			}

		}
		finally {
			// CLose mode will have already reset the pdb lock down profile because it does not remember
			// the previous state.
			if (!mode.equals(MOUNTED) && !CDB_ROOT.equals(conName))
				checkEnablePdbLockDown(conn, conName, lockdownMap);
		}
	}

	/**
	 * Puts CDB$ROOT and PDB$SEED first when present, then the remaining names in the map's
	 * iteration order. For example keys PDB2, PDB$SEED, CDB$ROOT, PDB1 give [CDB$ROOT, PDB$SEED,
	 * PDB2, PDB1].
	 */
	private List<String> orderContainerNames(Map<String, String[]> containers) {

		// Make sure the CDB$ROOT and PDB$SEED are processed first.
		List<String> conNames = new ArrayList<String>();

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

		return conNames;
	}

	/**
	 * Same ordering as the single-map overload, then appends gateway names not already present, so
	 * gateway-only containers come last and are never duplicated.
	 */
	private List<String> orderContainerNames(Map<String, String[]> containers, Map<String, String[]> gatewayInfo) {

		// Make sure the CDB$ROOT and PDB$SEED are processed first.
		List<String> conNames = new ArrayList<String>();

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

		for (String name : gatewayInfo.keySet()) {
			if (!conNames.contains(name)) {
				conNames.add(name);
			}
		}

		return conNames;
	}

	/*
	 * containersStr - PDB1^upgrade^20180815091039440|PDB2^install^20180815091039440
	 */
	private Map<String, String[]> getContainersToProcess(String containersStr) throws Exception {

		// Parses "name^processType^version" entries separated by "|" into name -> [process type,
		// schema version] in input order. The literal text "null" as version becomes "", so
		// "PDB2^install^null" gives PDB2 -> ["install", ""]. Null or empty input gives an empty
		// map, a repeated name keeps its last entry, and each entry needs all three fields.
		Map<String, String[]> containers = new LinkedHashMap<>();

		installerLog.log().fine("containersStr: " + containersStr);

		if (!NullOrEmpty.nullOrEmpty(containersStr)) {
			String conSeparator = "\\^";
			String conDelimiter = "\\|";
			String[] containerLst = containersStr.split(conDelimiter);
			for (String container : containerLst) {
				String[] info = container.split(conSeparator);
				// name^processType^schema version or null for process type
				String name = info[0];
				String[] conInfo = new String[2];
				conInfo[0] = info[1]; // Process Type
				if (!info[2].equals("null")) {
					conInfo[VERSION_NDX] = info[2]; // Schema Version
				}
				else {
					conInfo[VERSION_NDX] = "";
				}
				containers.put(name, conInfo);
			}
		}

		installerLog.log().fine("Total containers: " + containers.size());

		return containers;
	}

	private Map<String, String[]> getContainersInfo(Connection conn) throws Exception {
		// Keyed by container name; con_id is kept as a string and mode and restricted are the raw
		// column values that setContainer and resetContainer compare.
		Map<String, String[]> containers = new LinkedHashMap<>();
		try (PreparedStatement stmt = conn.prepareStatement(CONTAINERS_INFO_SQL)) {

			try (ResultSet rs = stmt.executeQuery()) {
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

	/**
	 * True only when the cluster_database parameter exists and its value, trimmed and lower-cased,
	 * is "true"; no row or a null value gives false.
	 */
	private boolean checkRACEnabled(Connection conn) throws Exception {
		boolean enabled = false;
		try (Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(
				"select value from v$parameter where lower(name)='cluster_database'")) {
				if (rs.next()) {
					String value = rs.getString(1);
					if (!NullOrEmpty.nullOrEmpty(value)) {
						if (value.trim().toLowerCase().equals("true")) {
							enabled = true;
						}
					}
				}
			}
		}
		return enabled;
	}

	public static Builder builder(Log log, String processType) throws IOException {
		return new Builder(log, processType);
	}

	/**
	 * Collects the constructor arguments; logFolder is optional and stays null when logFolder is
	 * never called.
	 */
	public static class Builder {

		private final Log log;
		private final String processType;
		private String logFolder;

		Builder(Log log, String processType) {
			this.log = log;
			this.processType = processType;
		}

		public InstallerCDB build() throws Exception {
			return new InstallerCDB(log, processType, logFolder);
		}

		public Builder logFolder(String folder) {
			this.logFolder = folder;
			return this;
		}
	}

}
