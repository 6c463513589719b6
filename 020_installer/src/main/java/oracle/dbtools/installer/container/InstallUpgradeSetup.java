/*
 * Decides, for the connected database, which operation the installer should run (install, upgrade,
 * CDB migrate, gateway configure or remove, none, or skip) and returns the install parameters
 * merged with that choice under the "installer" key. privUserInstallOrUpgrade serves a privileged
 * connection and proxyUserInstallOrUpgrade a connection as the public user. Both read database
 * info, query per-container status through containersORDSVersion and branch on install type and
 * schema versus product version. verifyInstall, verifyUpgrade and verifyMigrateCDB walk every
 * container, build "|"-joined containers.info and gateway.info strings, print a summary and may
 * prompt before continuing. When privileged credentials are needed, privUserContainerParameters
 * obtains them, opens a second connection and re-enters the upgrade or migrate logic;
 * isCDBMigrateRequired writes flags back into the caller's installParams, so that map must be
 * mutable.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;

/**
 * Determines whether to install, upgrade, migrate or configure the gateway in
 * the containers of the database
 */
public class InstallUpgradeSetup extends CdbPdbInfo {

	/**
	 * Target of every prompt and printed summary in this class; set once by the Builder and never
	 * replaced.
	 */
	private final CommandConsole console;

	/**
	 * Private so that instances are only created through builder(console).build().
	 */
	private InstallUpgradeSetup(CommandConsole console) {
		this.console = console;

	}

	/**
	 * Picks one of three paths for a privileged connection: CDB migrate, CDB/PDB processing or
	 * non-CDB processing. Because of the short-circuit in the first test, isCDBMigrateRequired
	 * runs only when connected at the root; it may put cdb.common.schema or installer into
	 * installParams or throw. The returned map is the immutable result of the chosen path.
	 */
	public Map<String, String> privUserInstallOrUpgrade(Connection conn, Map<String, String> installParams)
			throws Exception {
		Map<String, String> dbInfo = getDbinfo(conn);

		// getDBVersion yields an integer release; for example a release of 10 is rejected here,
		// before any container is queried.
		final int dbVersion = getDBVersion(dbInfo);
		if (dbVersion < 11) {
			throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
		}

		// Boolean.parseBoolean gives false for a missing key, so a dbInfo without these keys is
		// handled as a non-CDB, non-root connection.
		boolean isCDB = Boolean.parseBoolean(dbInfo.get("key.isCDB"));
		boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));

		Map<String, String> schemaInfoMap = null;

		// Check to see if need to run cdb migrate otherwise
		// check to see if install/upgrade.
		if (isRoot && isCDBMigrateRequired(conn, installParams)) {
			// Root connection whose root install needs migrating; processCDBMigrate further
			// requires the session user to be SYS.
			schemaInfoMap = processCDBMigrate(conn, installParams, dbInfo);

		} else if (isCDB) {

			// Any CDB connection that does not need migrating, whether at the root or inside a
			// PDB.
			schemaInfoMap = getCdbPdbProcessingType(conn, installParams, dbInfo);

		} else {

			// Non-CDB database: only a single pseudo-container is examined.
			schemaInfoMap = getNonCdbProcessingType(conn, installParams, dbInfo);
		}

		return schemaInfoMap;
	}

	/**
	 * Chooses upgrade, install, none or skip for a CDB connection by looking at one representative
	 * container, then hands the whole container map to verifyUpgrade or verifyInstall, which
	 * decide per container. The COMMON_USER and local.proxy.user tests come first so that they
	 * force the upgrade path even when the version tests would say otherwise.
	 */
	private Map<String, String> getCdbPdbProcessingType(Connection conn, Map<String, String> installParams,
			Map<String, String> dbInfo) throws Exception {

		Map<String, String> schemaParams = null;
		ImmutableMap.Builder<String, String> schemaInfoMap = Immutables.maps().builder();

		// Get the list of containers that need to be processed
		Map<String, Map<String, String>> containerInfoMap = getContainersToProcess(conn, installParams, "cdb.upgrade");
		// A null or empty container list means nothing can be processed; the result is
		// installParams plus installer=skip, logged as severe rather than thrown.
		if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
			// Check the ORDS status of each container.

			boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
			String sessionUser = dbInfo.get("key.sessionUser");
			boolean pdbOpenAsNeeded = Boolean.parseBoolean(installParams.get("pdb.open.asneeded"));
			String runtimeUser = getRuntimeUser(installParams);

			// Get the container version info for each container
			Map<String, Map<String, String>> containers = containersORDSVersion(conn, containerInfoMap,
					pdbOpenAsNeeded, sessionUser, runtimeUser);

			// At the root the CDB$ROOT entry decides the operation; inside a PDB the first entry
			// returned by the map's iterator is used.
			Map<String, String> conValues = (isRoot) ? containers.get("CDB$ROOT")
					: containers.entrySet().iterator().next().getValue();
			String ordsStatus = conValues.get("container.install.type");
			String schemaVersion = conValues.get("container.schema.version");
			String productVersion = installParams.get("product.version");

			LOG.fine("isRoot= " + isRoot + " ordsStatus=" + ordsStatus + " schemaVersion=" + schemaVersion
					+ " productVersion=" + productVersion);

			// isRoot is true if we are connecting as common user or sys as sysdba
			// ordsStatus of COMMON_USER means that ords is installed for a
			// common user so this is an upgrade.
			if (isRoot && "COMMON_USER".equals(ordsStatus)) {
				// An existing common-user install seen from the root is treated as an upgrade;
				// verifyUpgrade then skips the root itself and checks each PDB.
				schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
			}
			// If the gateway user is set (local.proxy.user) this is handled as an upgrade.
			else if ("true".equals(installParams.get("local.proxy.user"))) {
				// local.proxy.user must be exactly the string "true"; any other value falls
				// through to the version checks.
				schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
			} else if (isInstall(schemaVersion, ordsStatus)) {
				schemaParams = verifyInstall(conn, installParams, containers, isRoot);
			} else if (isUpgrade(schemaVersion, productVersion)) {
				schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
			} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
				// Schema and product versions that can be neither installed nor upgraded stop the
				// run with both versions in the message.
				throw new InstallerException(
						SetupMessages.format("ERR_MISMATCH_VERSIONS", productVersion, schemaVersion));
			} else { // Unable to do an install or upgrade. Check for errors.
				// A query error recorded for the container takes precedence over reporting that
				// nothing needs doing.
				if (!NullOrEmpty.nullOrEmpty(conValues.get("container.error.msg")))
					throw new InstallerException(conValues.get("container.error.msg"));
				// Nothing to install or upgrade: installer=none, carrying the existing
				// schema.version so callers can report it.
				schemaParams = Immutables.maps().builder().add(installParams).add("installer", "none")
						.add("schema.version", schemaVersion).build();

			}

		} else {
			LOG.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_INSTALL"));
			// Same skip result as an empty list in retrieveUpgradeInfo and processCDBMigrate.
			schemaParams = Immutables.maps().builder().add(installParams).add("installer", "skip").build();
		}

		// Each branch yields a full map; it is copied into a fresh immutable map before returning.
		return schemaInfoMap.add(schemaParams).build();
	}

	private boolean isCDBMigrateRequired(Connection conn, Map<String, String> installParams) throws Exception {
		String dbVersion = getFullDBVersion(conn);
		// Prefix test including the trailing dot: "12.1.0.1.0" matches, while "12.1.0.2.0" and
		// "12.1.0.10.0" do not.
		if (dbVersion.startsWith("12.1.0.1.")) {
			// 12.1.0.1 installs common schema objects, so there is no need to run the
			// migrate command in that case.
			installParams.put("cdb.common.schema", "true");
			return false;
		}
		// Result of getRootInstallInfo; NONE and COMMON_USER need no migration, and any value not
		// tested below also returns false.
		String rootInstall = getRootInstallInfo(conn, installParams);
		if (rootInstall.equals("NONE")) {
			return false;
		} else if (rootInstall.equals("COMMON_USER")) {
			return false;
		} else if (rootInstall.equals("COMMON_USER_COMMON_SCHEMA")) {
			// Both versions are read from installParams, so getRootInstallInfo or an earlier step
			// must already have placed schema.version there for this check to compare anything.
			String schemaVersion = installParams.get("schema.version");
			String productVersion = installParams.get("product.version");

			if (isInvalidProductVersion(schemaVersion, productVersion)) {
				// installer=skip is written into the caller's map before throwing so that a caller
				// reading the map after the failure sees skip.
				installParams.put("installer", "skip");
				throw new InstallerException(
						SetupMessages.format("ERR_MISMATCH_VERSIONS", productVersion, schemaVersion));
			}
			// In silent mode nothing is prompted here, so an informational message is logged to
			// record that the migration will run.
			boolean isSilentMode = InstallUtils.isSilentMode(installParams);
			if (isSilentMode) {
				LOG.info(SetupMessages.getString("INFO_MIGRATE_COMMON_SCHEMA2"));

			}
			// Marks that the migrated install will no longer use the common schema.
			installParams.put("cdb.common.schema", "false");
			return true;
		} else if (rootInstall.equals("UNKNOWN")) {
			// An unknown root install state cannot be classified, so the run is skipped and
			// stopped.
			installParams.put("installer", "skip");
			throw new InstallerException(SetupMessages.getString("ERR_ROOT_INSTALL"));
		}
		// Reached for any root install value other than the four tested above.
		return false;
	}

	/**
	 * Same decision order as the CDB path minus the root-specific tests, but when there is nothing
	 * to install or upgrade it still works out whether the gateway needs configuring or removing
	 * for the single non-CDB container.
	 */
	private Map<String, String> getNonCdbProcessingType(Connection conn, Map<String, String> installParams,
			Map<String, String> dbInfo) throws Exception {

		Map<String, String> schemaParams = null;
		ImmutableMap.Builder<String, String> schemaInfoMap = Immutables.maps().builder();

		// Get the list of containers that need to be processed
		Map<String, Map<String, String>> nonCDBInfo = getNonCdbInfo();

		// These three values feed containersORDSVersion; pdb.open.asneeded defaults to false when
		// absent.
		String sessionUser = dbInfo.get("key.sessionUser");
		boolean pdbOpenAsNeeded = Boolean.parseBoolean(installParams.get("pdb.open.asneeded"));
		String runtimeUser = getRuntimeUser(installParams);

		// Get the container version info for each container
		Map<String, Map<String, String>> nonCDBMap = containersORDSVersion(conn, nonCDBInfo, pdbOpenAsNeeded,
				sessionUser, runtimeUser);

		// Only the first entry of the returned map is examined.
		Map<String, String> conValues = nonCDBMap.entrySet().iterator().next().getValue();
		String ordsStatus = conValues.get("container.install.type");
		String schemaVersion = conValues.get("container.schema.version");
		String productVersion = installParams.get("product.version");

		// Check the type of operation that can be done.
		if (isInstall(schemaVersion, ordsStatus)) {
			// Non-root call: verifyInstall adds neither cdb.root nor the common-schema check.
			schemaParams = verifyInstall(conn, installParams, nonCDBMap, false);

		} else if (isUpgrade(schemaVersion, productVersion)) {
			// Non-root call, so verifyUpgrade produces installer=upgrade rather than cdb.upgrade.
			schemaParams = verifyUpgrade(conn, installParams, nonCDBMap, false);
		} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
			// Versions incompatible in either direction end the run here.
			throw new InstallerException(SetupMessages.format("ERR_MISMATCH_VERSIONS", productVersion, schemaVersion));
		} else { // Unable to do an install or upgrade. Check for errors.
			// A container query error is reported before falling back to gateway handling.
			if (!NullOrEmpty.nullOrEmpty(conValues.get("container.error.msg")))
				throw new InstallerException(conValues.get("container.error.msg"));
			// Base report for the none/gateway case: existing schema version plus database name,
			// version and product taken from the container values.
			ImmutableMap.Builder<String, String> schemaMap = Immutables.maps().builder()
					.add("schema.version", schemaVersion).add("db.name", conValues.get("key.conName"))
					.add("db.version", conValues.get("container.db.version"))
					.add("db.product", conValues.get("container.db.product"));

			// Interactive callers receive the raw gateway state in db^user^exists form and decide
			// themselves; the command line decides through checkGatewayConfigureType.
			if (InstallUtils.isInteractiveMode(installParams)) {
				String gatewayApexInfo = formatGatewayApexInfo(conValues.get("key.conName"), conValues);
				String gatewayProxiedInfo = formatGatewayProxiedInfo(conValues.get("key.conName"), conValues);
				schemaMap.add("gateway.apex.info", gatewayApexInfo);
				schemaMap.add("gateway.proxied.info", gatewayProxiedInfo);
			} else {
				// Not an install or upgrade so check the gateway info
				Map<String, String> gatewayConfigureTypeMap = checkGatewayConfigureType(installParams, conValues, true);

				// No gateway decision available, so installParams are kept with installer=none.
				if (gatewayConfigureTypeMap == null || gatewayConfigureTypeMap.isEmpty()) { // Unable to do anything, so
																							// just skip
					schemaMap.add(installParams).add("installer", "none");
				} else {
					// if gateway.user=APEX_PUBLIC_USER and disabled, then this is an update
					// otherwise it is an install of the user and do not update the params.
					if ("disabled".equals(gatewayConfigureTypeMap.get("plsql.gateway.mode"))
							&& "APEX_PUBLIC_USER".equals(installParams.get("gateway.user"))) {
						// create new map for the install.
						Map<String, String> updateInstallParams = Maps.merge(installParams, gatewayConfigureTypeMap);
						// Disabled mode combined with gateway.user APEX_PUBLIC_USER is an update
						// of the gateway settings, so the two maps are merged into one with
						// Maps.merge instead of being added one after the other.
						schemaMap.add(updateInstallParams);
					} else {
						// installParams are added first, then the gateway decision, which carries
						// installer and proxied.gateway.user.
						schemaMap.add(installParams).add(gatewayConfigureTypeMap);
					}
				}
			}

			schemaParams = schemaMap.build();
		}

		return schemaInfoMap.add(schemaParams).build();
	}

	/**
	 * Compares the requested plsql.gateway.mode and gateway.user with the proxied user already in
	 * the container and returns installer=configure.gateway, remove.gateway or none, plus
	 * proxied.gateway.user and sometimes an overriding mode or user. Example: mode proxied, user
	 * APEX_PUBLIC_USER, no proxied user, a non-empty container.apex.release and
	 * container.apex.user.public give {installer=configure.gateway, proxied.gateway.user=null}.
	 */
	private Map<String, String> checkGatewayConfigureType(Map<String, String> installParams,
			Map<String, String> conValues, boolean includeInstallType) {

		ImmutableMap.Builder<String, String> gatewayMap = Immutables.maps().builder();

		// Existing proxied gateway user in the container; container.runtime.user is read only for
		// the log line below.
		String proxiedGatewayUser = conValues.get("container.gateway.user");
		String runtimeUser = installParams.get("container.runtime.user");
		String gatewayUser = installParams.get("gateway.user");
		String gatewayUserMode = installParams.get("plsql.gateway.mode");

		LOG.fine("gatewayUser=" + gatewayUser + " gatewayUserMode=" + gatewayUserMode + " proxiedGatewayUser="
				+ proxiedGatewayUser + " runtimeUser=" + runtimeUser);

		// Decide whether the gateway user needs to be configured or removed
		// based on the requested gateway mode and the existing proxied user.
		String installType = null;
		// The null/empty guard is required because a Java switch on a null String throws
		// NullPointerException.
		if (!NullOrEmpty.nullOrEmpty(gatewayUserMode)) {
			// Recognised modes are proxied, direct and disabled; anything else leaves installType
			// null and ends as none.
			switch (gatewayUserMode) {
			case "proxied":
				if (!NullOrEmpty.nullOrEmpty(gatewayUser)) {
					// Case-sensitive comparison; when the requested user is already the proxied
					// user there is nothing to configure and the result is none.
					if (!gatewayUser.equals(proxiedGatewayUser)) {
						// Upper-casing makes APEX_PUBLIC_USER match in any letter case, for
						// example "apex_public_user".
						if ("APEX_PUBLIC_USER".equals(gatewayUser.toUpperCase())) {
							String apexRelease = conValues.get("container.apex.release");
							if (!NullOrEmpty.nullOrEmpty(apexRelease)) {
								String apexPublicUser = conValues.get("container.apex.user.public");
								if (!NullOrEmpty.nullOrEmpty(apexPublicUser)) {
									// Configuring this user requires both a release and a public
									// user recorded for the container.
									installType = "configure.gateway";
								} else {
									// Without the public user the mode is downgraded to disabled,
									// installType stays null, and callers see installer=none
									// together with mode disabled.
									gatewayMap.add("plsql.gateway.mode", "disabled");
									LOG.warning(InstallCommandLineMessages.format("APEX_PUBLIC_USER_MISSING_NO_CONFIGURE", gatewayUser));
								}
							} else {
								gatewayMap.add("plsql.gateway.mode", "disabled");
								String conName = (!NullOrEmpty.nullOrEmpty(conValues))? conValues.get("key.conName"):"";
								LOG.warning(InstallCommandLineMessages.format("APEX_MISSING_NO_CONFIGURE", gatewayUser, conName));
							}
						} else {
							// Any other named user is configured as the proxied gateway user
							// without further checks.
							installType = "configure.gateway";
						}
					}
				} else {
					// Proxied mode is meaningless without a user, so the run stops with the mode
					// named in the message.
					throw new InstallerException(
							InstallCommandLineMessages.format("ERR_GATEWAY_USER_MISSING", "proxied"));
				}
				break;

			case "direct":
				if (!NullOrEmpty.nullOrEmpty(gatewayUser)) {
					if (!NullOrEmpty.nullOrEmpty(proxiedGatewayUser)) {
						// Direct mode replaces proxying, so an existing proxied user has to be
						// removed; with none there is nothing to do.
						installType = "remove.gateway";
					}
				} else {
					throw new InstallerException(
							InstallCommandLineMessages.format("ERR_GATEWAY_USER_MISSING", "direct"));
				}
				break;

			case "disabled":
				// Disabling the gateway removes an existing proxied user; otherwise the result is
				// none.
				if (!NullOrEmpty.nullOrEmpty(proxiedGatewayUser)) {
					installType = "remove.gateway";
				}
				break;

			// Unrecognised mode strings are ignored and produce installer=none.
			default:
				break;
			}
		} else { // no gateway user mode specified

			// With no mode given, only gateway.configure.apex="true" can lead to configuring the
			// gateway.
			String configureApex = installParams.get("gateway.configure.apex");
			if ("true".equals(configureApex)) {

				// if apex is installed, then set according
				String apexRelease = conValues.get("container.apex.release");
				// Both the release and a public user named exactly APEX_PUBLIC_USER must be
				// present before the user and mode are filled in automatically.
				if (!NullOrEmpty.nullOrEmpty(apexRelease)) {
					String apexPublicUser = conValues.get("container.apex.user.public");
					// Only configure if the user is APEX_PUBLIC_USER.
					if (!NullOrEmpty.nullOrEmpty(apexPublicUser) && "APEX_PUBLIC_USER".equals(apexPublicUser)) {
						// These entries override the caller's gateway.user and mode for this
						// container, which verifyInstall and verifyUpgrade read back in preference
						// to installParams.
						gatewayMap.add("gateway.user", "APEX_PUBLIC_USER");
						gatewayMap.add("plsql.gateway.mode", "proxied");
						installType = "configure.gateway";
					}
				}
			}
		}

		// Every path that made no decision ends as none.
		if (installType == null) {
			installType = "none";
		}

		// Every caller in this class passes true, so the installer key is always present in the
		// result.
		if (includeInstallType)
			gatewayMap.add("installer", installType);
		// Added unconditionally, even when null, so remove.gateway callers can read which user to
		// remove.
		gatewayMap.add("proxied.gateway.user", proxiedGatewayUser);

		return gatewayMap.build();
	}

	/**
	 * Handles a connection as the public user, which cannot install and can only query its own
	 * status. Any operation that changes the database (cdb.upgrade, cdb.migrate, upgrade,
	 * interactive gateway configuration) goes through privUserContainerParameters, which asks for
	 * privileged credentials and repeats the analysis over a new connection.
	 */
	public Map<String, String> proxyUserInstallOrUpgrade(Connection conn, Map<String, String> installParams)
			throws Exception {
		Map<String, String> dbInfo = getDbinfo(conn);

		final int dbVersion = getDBVersion(dbInfo);
		if (dbVersion < 11) {
			throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
		}

		Map<String, String> schemaParams = null;
		ImmutableMap.Builder<String, String> schemaInfoMap = Immutables.maps().builder();

		// A single pseudo-container keyed ORDS_PUBLIC_USER stands for the connected user when
		// querying versions.
		Map<String, Map<String, String>> pubUserInfo = getPublicUserInfo();

		boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
		String sessionUser = dbInfo.get("key.sessionUser");
		boolean pdbOpenAsNeeded = Boolean.parseBoolean(installParams.get("pdb.open.asneeded"));
		String runtimeUser = getRuntimeUser(installParams);
		// Get the container version info for each container
		Map<String, Map<String, String>> pubUserMap = containersORDSVersion(conn, pubUserInfo, pdbOpenAsNeeded,
				sessionUser, runtimeUser);

		// The single key of the map is taken as the container name for logging and lookup.
		String conName = pubUserMap.entrySet().iterator().next().getKey();
		Map<String, String> conValues = pubUserMap.get(conName);
		String ordsStatus = conValues.get("container.install.type");
		// Get the version of ORDS installed in the database.
		String schemaVersion = conValues.get("container.schema.version");
		String productVersion = installParams.get("product.version");

		LOG.fine("proxyUserInstallOrUpgrade - con name=" + conName + " ordsStatus=" + ordsStatus + " schemaVersion="
				+ schemaVersion + " productVersion=" + productVersion + conValues.get("container.apex.user.public")
				+ " proxiedUser=" + conValues.get("container.gateway.user"));

		// A common-user install needs root privileges to upgrade, so the privileged user is asked
		// for and the CDB upgrade analysis runs over that connection.
		if ("COMMON_USER".equals(ordsStatus)) {
			schemaParams = privUserContainerParameters(installParams, "cdb.upgrade");

		}
		// If the gateway user is set (local.proxy.user) this is handled as an upgrade.
		else if ("true".equals(installParams.get("local.proxy.user"))) {
			// A local proxy user is also upgraded through the privileged path, using the same
			// cdb.upgrade analysis.
			schemaParams = privUserContainerParameters(installParams, "cdb.upgrade");

		} else if ("COMMON_USER_COMMON_SCHEMA".equals(ordsStatus) && isRoot && isCDBMigrateRequired(conn, installParams)) {
			// Only reached when the first two tests fail; isCDBMigrateRequired runs last in the
			// condition because it may write into installParams or throw.
			schemaParams = privUserContainerParameters(installParams, "cdb.migrate");
		} else if (isInstall(schemaVersion, ordsStatus)) {
			// Metadata exists but no schema version can be read, and this user cannot perform an
			// install.
			throw new InstallerException(SetupMessages.getString("ERR_MD_EXISTS_VERSION_MISSING"));

		} else if (isUpgrade(schemaVersion, productVersion)) {
			// get the privileged user credentials and retrieve the upgrade info.
			schemaParams = privUserContainerParameters(installParams, "upgrade");
		} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
			// Versions that cannot be upgraded stop the run with both versions in the message.
			throw new InstallerException(SetupMessages.format("ERR_MISMATCH_VERSIONS", productVersion, schemaVersion));
		} else {
			// Unable to do an install or upgrade. Check for errors.
			if (!NullOrEmpty.nullOrEmpty(conValues.get("container.error.msg")))
				throw new InstallerException(conValues.get("container.error.msg"));

			// Same base report as in the non-CDB path: schema version plus database name, version
			// and product.
			ImmutableMap.Builder<String, String> schemaMap = Immutables.maps().builder()
					.add("schema.version", schemaVersion).add("db.name", conValues.get("key.conName"))
					.add("db.version", conValues.get("container.db.version"))
					.add("db.product", conValues.get("container.db.product"));

			if (InstallUtils.isInteractiveMode(installParams)) {
				// Interactive gateway changes need privileged credentials; the returned map
				// includes sys.user, sys.password and the install parameters.
				Map<String, String> adminParams = privUserContainerParameters(installParams, "configure.gateway");
				schemaMap.add(adminParams);

				String gatewayApexInfo = formatGatewayApexInfo(conValues.get("key.conName"), conValues);
				String gatewayProxiedInfo = formatGatewayProxiedInfo(conValues.get("key.conName"), conValues);
				schemaMap.add("gateway.apex.info", gatewayApexInfo);
				schemaMap.add("gateway.proxied.info", gatewayProxiedInfo);
			} else {
				// Not an install or upgrade so check the gateway info
				Map<String, String> gatewayConfigureMap = checkGatewayConfigureType(installParams, conValues, true);
				// No gateway decision, so installer=none is added before installParams.
				if (gatewayConfigureMap == null || gatewayConfigureMap.isEmpty()) { // Unable to do anything, so just
																					// skip
					schemaMap.add("installer", "none").add(installParams);
				} else {
					// When a gateway action is needed the decision map is added before
					// installParams.
					if (!"none".equals(gatewayConfigureMap.get("installer"))) {
						schemaMap.add(gatewayConfigureMap).add(installParams);
					}
					else if ("disabled".equals(gatewayConfigureMap.get("plsql.gateway.mode"))
							&& "APEX_PUBLIC_USER".equals(installParams.get("gateway.user"))) {
						// create new map for the install.
						Map<String, String> updateInstallParams = Maps.merge(installParams, gatewayConfigureMap);
						// Disabled mode with gateway.user APEX_PUBLIC_USER is merged into one
						// updated parameter map.
						schemaMap.add(updateInstallParams);
					} else {
						schemaMap.add(installParams).add(gatewayConfigureMap);
					}
				}
			}

			schemaParams = schemaMap.build();
		}

		return schemaInfoMap.add(schemaParams).build();

	}

	// Retrieves the upgrade parameters for the containers of the connected
	// database. The installer parameter is set depending on what type of
	// operation is available.
	private Map<String, String> retrieveUpgradeInfo(Connection conn, Map<String, String> installParams)
			throws Exception {
		// Re-reads database info because this connection belongs to the privileged user, whose
		// session user and root status can differ from the original connection's.
		Map<String, String> dbInfo = getDbinfo(conn);

		String sessionUser = dbInfo.get("key.sessionUser");
		boolean isCDB = Boolean.parseBoolean(dbInfo.get("key.isCDB"));
		boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
		boolean pdbOpenAsNeeded = Boolean.parseBoolean(installParams.get("pdb.open.asneeded"));

		LOG.fine("isCDB=" + isCDB + " isRoot=" + isRoot);

		// For a CDB the container list comes from getContainersToProcess for "upgrade"; otherwise
		// the single non-CDB entry is used.
		Map<String, Map<String, String>> containerInfoMap = (isCDB)
				? getContainersToProcess(conn, installParams, "upgrade")
				: getNonCdbInfo();

		Map<String, String> schemaParams = null;

		if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
			String runtimeUser = getRuntimeUser(installParams);
			// Get the container version info for each container
			Map<String, Map<String, String>> containers = containersORDSVersion(conn, containerInfoMap, pdbOpenAsNeeded,
					sessionUser, runtimeUser);

			// verifyUpgrade is used even when some containers need a fresh install, because it
			// also records install entries and counts them.
			schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
		} else {
			LOG.fine("getContainersToProcess() - Does not contain any containers to process.");
			// Nothing to process: installer=skip, logged only at fine level.
			schemaParams = Immutables.maps().builder().add(installParams).add("installer", "skip").build();
		}

		return schemaParams;

	}

	/**
	 * Prepares a CDB migration. It is allowed only for SYS connected at the root; any other
	 * session ends in the exception at the bottom. Containers are listed with pdb.open.asneeded
	 * forced to true, the root's status is checked, and the per-container plan is built by
	 * verifyMigrateCDB.
	 */
	private Map<String, String> processCDBMigrate(Connection conn, Map<String, String> installParams,
			Map<String, String> dbInfo) throws Exception {
		boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
		String sessionUser = dbInfo.get("key.sessionUser");
		// Session user must be exactly "SYS" (case-sensitive) and the connection must be at the
		// root.
		if (sessionUser.equals("SYS") && isRoot) {

			LOG.fine("Processing for CDB/PDB Migration. Login as SYS and container is Root");

			ImmutableMap.Builder<String, String> tmpConInfoMap = Immutables.maps().builder();
			// Builds a copy of the parameters with pdb.open.asneeded=true so that container
			// selection runs with that setting; the caller's map is left unchanged.
			String origPdbOpenAsNeeded = installParams.get("pdb.open.asneeded");
			// If the pdb open as needed is not set or false then we need to create
			// a new list and set to true.
			if (NullOrEmpty.nullOrEmpty(origPdbOpenAsNeeded)) {
				// Absent or empty value: copy everything and add the flag.
				tmpConInfoMap.add(installParams).add("pdb.open.asneeded", "true");
			} else if ("false".equals(origPdbOpenAsNeeded)) {
				// An explicit "false" is dropped while copying so the copy holds the key only
				// once, with "true" added after the loop.
				for (String key : installParams.keySet()) {
					if ("pdb.open.asneeded".equals(key))
						continue;
					String value = installParams.get(key);
					tmpConInfoMap.add(key, value);
				}

				// Added after the loop, so the copy ends with "true" as its only value for this
				// key.
				tmpConInfoMap.add("pdb.open.asneeded", "true");
			} else if ("true".equals(origPdbOpenAsNeeded)) {
				tmpConInfoMap.add(installParams);
			}

			// The adjusted copy is used only for listing containers; later calls still receive the
			// original installParams.
			Map<String, Map<String, String>> containerInfoMap = getContainersToProcess(conn, tmpConInfoMap.build(),
					"cdb.migrate");
			Map<String, String> schemaParams = null;
			ImmutableMap.Builder<String, String> schemaInfoMap = Immutables.maps().builder();

			if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
				String runtimeUser = getRuntimeUser(installParams);
				// Passes true directly rather than reading the flag, matching the adjusted copy
				// above.
				Map<String, Map<String, String>> containers = containersORDSVersion(conn, containerInfoMap, true,
						sessionUser, runtimeUser);
				// Containers were listed but none came back with status, so migration cannot
				// proceed.
				if (NullOrEmpty.nullOrEmpty(containers)) {
					throw new InstallerException(
							SetupMessages.format(SetupMessages.getString("ERR_MIGRATE_CONTAINER_LIST_EMPTY")));
				}

				// check the root container
				Map<String, String> conValues = containers.get("CDB$ROOT");

				// The root's status and version decide whether migration is possible at all.
				String ordsStatus = conValues.get("container.install.type");
				String schemaVersion = conValues.get("container.schema.version");
				String productVersion = installParams.get("product.version");

				// Can only migrate if already installed with a valid version
				if (isInstall(schemaVersion, ordsStatus)) {
					// A root that still needs an install has nothing to migrate.
					throw new InstallerException(
							SetupMessages.format(SetupMessages.getString("ERR_CANNOT_MIGRATE_CDB_MISSING")));
				} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
					// The root schema version cannot be brought to the product version.
					throw new InstallerException(
							SetupMessages.format("ERR_MISMATCH_VERSIONS", productVersion, schemaVersion));
				} else {
					// The root is installed with a usable version; the per-container migrate plan
					// is built next.
					schemaParams = verifyMigrateCDB(conn, installParams, containers, isRoot);
				}
			} else {
				// No containers to process: skip, same as the other paths.
				LOG.severe(SetupMessages.getString("ERR_CONTAINER_LIST_EMPTY"));
				schemaParams = Immutables.maps().builder().add(installParams).add("installer", "skip").build();
			}

			return schemaInfoMap.add(schemaParams).build();
		}

		// Reached for any session that is not SYS at the root.
		throw new InstallerException("CDB/PDB Migration requires user to login as SYS AS SYSDBA");

	}

	/**
	 * Walks every container and builds the install plan: containers.info entries for containers
	 * needing an install, per-PDB gateway actions, and messages for the user. Any container error
	 * makes the result skip. Otherwise, after an optional root check and prompts, it returns
	 * installer=cdb.install at the root or install inside a PDB, together with tablespace choices
	 * and database details.
	 */
	private Map<String, String> verifyInstall(Connection conn, Map<String, String> installParams,
			Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {

		// The result starts as a copy of every install parameter; later add calls put the
		// decisions on top.
		ImmutableMap.Builder<String, String> conMap = Immutables.maps().builder().add(installParams);
		boolean isCommonSchema = false;
		// cdb.root marks results that were built from a root connection.
		if (isRoot) {
			conMap.add("cdb.root", "true");
			String dbVersion = getFullDBVersion(conn);
			if (dbVersion.startsWith("12.1.0.1.")) {
				// 12.1.0.1 installs common schema objects.
				conMap.add("cdb.common.schema", "true");
				isCommonSchema = true;
			}
		}
		// Local proxy users are created locally, so the root line and the summary key differ for
		// them.
		boolean isLocalProxyUser = "true".equals(installParams.get("local.proxy.user"));
		// Per-container query errors and existing installs collect here; any content forces
		// installer=skip.
		StringBuilder errMsg = new StringBuilder();
		StringBuilder installMsg = new StringBuilder();
		// conInfo and gatewayInfo hold "|"-separated formatContainerInfo entries; the two
		// gatewayApex/Proxied builders hold db^user^exists entries for interactive mode.
		StringBuilder conInfo = new StringBuilder();
		StringBuilder apexMsg = new StringBuilder();
		StringBuilder gatewayInfo = new StringBuilder();
		StringBuilder gatewayApexInfo = new StringBuilder();
		StringBuilder gatewayProxiedInfo = new StringBuilder();

		// Application containers are not processed here; they are gathered for checkAppContainers.
		List<String> appContainers = new ArrayList<String>();
		String dbType = null;
		String dbName = null;
		String apexRelease = null;
		String dbProduct = null;
		String dbVersion = null;
		// One pass per container; every branch below only appends to the builders, so the
		// decisions are made after the loop.
		for (String containerName : containers.keySet()) {
			Map<String, String> values = containers.get(containerName);

			String version = values.get("container.schema.version");
			String mode = values.get("container.mode");
			String restricted = values.get("container.restricted");
			String installStatus = values.get("container.install.type");
			String conErrorMsg = values.get("container.error.msg");
			// apexRelease and dbType are overwritten on each pass, so after the loop they hold the
			// values of the last container visited.
			apexRelease = values.get("container.apex.release");
			dbType = values.get("container.db.type");
			// dbName is cleared each pass and set only for a non-root install, so after the loop
			// it names the last container only when that container was installable.
			dbName = null; // clear previous entry
			LOG.fine("verifyInstall, containerName = " + containerName + " version = " + version + " mode = " + mode
					+ " restricted = " + restricted + " installStatus = " + installStatus + " conErrorMsg = "
					+ conErrorMsg + " dbType = " + dbType + " apexRelease=" + apexRelease + " apexPubUser="
					+ values.get("container.apex.user.public") + " proxiedUser=" + values.get("container.gateway.user"));

			// Error first, then application container, then the install test: a container lands in
			// exactly one of the three.
			if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
				errMsg.append(conErrorMsg).append("\n");
			} else if (isApplicationContainer(values)) {
				appContainers.add(containerName);
			} else {

				if (isInstall(version, installStatus)) {
					// The separator goes only between entries, for example "PDB1...|PDB2...".
					if (conInfo.length() > 0) {
						conInfo.append("|");
					}
					conInfo.append(formatContainerInfo(containerName, "install", version));
					if (isRoot) {
						// For a local proxy user the CDB$ROOT entry is not reported
						// as being created as a common user.
						if (!isLocalProxyUser || !"CDB$ROOT".equals(containerName)) {
							installMsg.append(getContainerInstallMsg(containerName, installParams.get("product.version"),
									!isCommonSchema)).append(" ").append(getContainerModeMsg(mode, restricted))
									.append("\n");
						}
					} else {
						// Inside a PDB only the bare container name is recorded; it is later used
						// for the root-permission check message.
						installMsg.append(containerName);
						dbName = containerName;
					}

				} else {
					// A container that cannot be installed but already has a schema is an error;
					// one without a schema is silently left out.
					if (isOrdsInstalled(version, installStatus)) {
						// Error cannot install into PDBs that have ORDS
						errMsg.append(SetupMessages.format("CON_PDB_MSG", containerName,
								SetupMessages.format("CON_ORDS_EXISTS", version))).append("\n");
					} // else can't install or upgrade into PDB.
				}

			}
			// The unsupported-release warning is gathered for every container, including ones with
			// errors.
			if (isApexUnsupportedRelease(apexRelease))
				apexMsg.append(InstallCommandLineMessages.format("APEX_UNSUPPORTED_RELEASE", apexRelease, containerName)).append("\n");

			// We only want to check if gateway user needs to be configured for a
			// pdb and not cdb$root.
			if (!"CDB$ROOT".equals(containerName)) {
				// Interactive mode only collects the gateway state; the command-line branch
				// decides and records the gateway action itself.
				if (InstallUtils.isInteractiveMode(installParams)) {
					if (gatewayApexInfo.length() > 0) {
						gatewayApexInfo.append("|");
					}
					gatewayApexInfo.append(formatGatewayApexInfo(containerName, values));
					if (gatewayProxiedInfo.length() > 0) {
						gatewayProxiedInfo.append("|");
					}
					gatewayProxiedInfo.append(formatGatewayProxiedInfo(containerName, values));
				} else {// command line installer
						// Check if gateway username and mode have not changed.
					Map<String, String> gatewayConfigureMap = checkGatewayConfigureType(installParams, values, true);
					// An empty decision means nothing to do for this container.
					if (gatewayConfigureMap == null || gatewayConfigureMap.isEmpty()) {
						// Unable to do anything, so just skip.
						// nothing to do
					} else {
						// configure.gateway and remove.gateway both produce a gateway.info entry
						// and a summary line.
						if (!"none".equals(gatewayConfigureMap.get("installer"))) {
							String gwConfigType = gatewayConfigureMap.get("installer");
							String gwUser = null;
							String gwMode = null;
							if ("configure.gateway".equals(gwConfigType)) {
								// A user filled in by checkGatewayConfigureType wins over the
								// caller's gateway.user.
								gwUser = (gatewayConfigureMap.get("gateway.user") != null)
										? gatewayConfigureMap.get("gateway.user")
										: installParams.get("gateway.user");
							} else {// remove.gateway
								// Removal targets the user currently proxied in the container, not
								// the requested one.
								gwUser = gatewayConfigureMap.get("proxied.gateway.user");
							}
							// The mode likewise prefers the decision map, for example the disabled
							// mode set when the public user is missing.
							gwMode = (gatewayConfigureMap.get("plsql.gateway.mode") != null)
									? gatewayConfigureMap.get("plsql.gateway.mode")
									: installParams.get("plsql.gateway.mode");
							if (gatewayInfo.length() > 0) {
								gatewayInfo.append("|");
							}

							gatewayInfo.append(formatContainerInfo(containerName, gwConfigType, gwUser, gwMode));
							// From the root each action gets a full line keyed CON_CONFIGURE or
							// CON_REMOVE_CONFIGURED_USER plus the open-mode text.
							if (isRoot) {
								String msgKey = ("configure.gateway".equals(gwConfigType)) ? "CON_CONFIGURE"
										: "CON_REMOVE_CONFIGURED_USER";
								installMsg.append(getContainerConfigureMsg(containerName, gwUser,
										installParams.get("product.version"), msgKey)).append(" ")
										.append(getContainerModeMsg(mode, restricted)).append("\n");
							} else {
								// if gateway.user=APEX_PUBLIC_USER and proxied, set the mode
								// unless it is already set.
								installMsg.append(containerName);
								// Proxied mode with APEX_PUBLIC_USER chosen automatically is
								// written into the result so the installer applies it.
								if ("proxied".equals(gatewayConfigureMap.get("plsql.gateway.mode"))
										&& "APEX_PUBLIC_USER".equals(gatewayConfigureMap.get("gateway.user"))) {
									// A mode the caller already supplied is kept as it is.
									if (!conMap.containsKey("plsql.gateway.mode")) {
										conMap.add("plsql.gateway.mode", "proxied");
									}
								}
							}
						} else if ("disabled".equals(gatewayConfigureMap.get("plsql.gateway.mode"))
								&& "APEX_PUBLIC_USER".equals(installParams.get("gateway.user"))) {
							// The existing mode is removed before adding disabled so the result
							// carries the new value.
							conMap.remove("plsql.gateway.mode");
							// remove and then add
							conMap.add("plsql.gateway.mode", "disabled");
						}
					}
				}
			}

			// The first non-null database product and version among the containers are kept for
			// the result.
			if (dbProduct == null && values.get("container.db.product") != null) {
				dbProduct = values.get("container.db.product");
			}

			if (dbVersion == null && values.get("container.db.version") != null) {
				dbVersion = values.get("container.db.version");
			}

		}

		// Check if there are any containers found that are errors from querying their
		// status. If so,
		// we will not do any install
		if (errMsg.length() > 0) {
			// Unlike verifyUpgrade, install errors do not throw: the errors are printed and
			// installer=skip is returned at once.
			conMap.add("installer", "skip");
			console.println(SetupMessages.from("ERR_CDB_INSTALL_PDB_EXISTS", errMsg.toString()));

			return conMap.build();
		}

		// Nothing at all to install or configure.
		if (conInfo.length() <= 0 && gatewayInfo.length() <= 0 && gatewayApexInfo.length() <= 0
				&& gatewayProxiedInfo.length() <= 0) {
			// Only application containers were found, which this path cannot install, so the run
			// stops after checkAppContainers.
			if (appContainers.size() > 0) {
				checkAppContainers(appContainers, "install");
				throw new InstallerException(SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE"));

			}
			// No work and no application containers: skip quietly.
			conMap.add("installer", "skip");
		} else {
			LOG.fine("conInfo :" + conInfo.toString() + "\ngatewayInfo :" + gatewayInfo.toString()
					+ "\ngatewayApexInfo :" + gatewayApexInfo.toString() + "\ngatewayProxiedInfo :"
					+ gatewayProxiedInfo.toString() + "\n");

			// Connected inside a PDB: the root state may forbid processing this PDB locally.
			if (!isRoot && dbType.equals("PDB")) {
				// Connected into the PDB, check whether ORDS in the CDB$ROOT allows
				// processing this PDB.

				try {
					// A false answer skips the install and logs the collected install message; an
					// exception from the check is only logged at fine level and the install
					// continues.
					if (!allowToProcessORDSInPDB(conn, dbName, installParams.get("product.version"), "install")) {
						conMap.add("installer", "skip");
						LOG.info(SetupMessages.format("ERR_ROOT_CONTAINS_ORDS", installMsg.toString()));
						return conMap.build();
					}
				} catch (Exception e) {
					LOG.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT", e.getLocalizedMessage()));
				}
			}

			// Unsupported-release warnings are printed before any prompt so the user sees them
			// first.
			if (apexMsg.length() > 0) 
				console.println(Translatables.notTranslatable(apexMsg.toString()));
						
			// Stays true unless a prompt is declined or the unsupported-release override is
			// missing.
			boolean install = true;
			// requires connection to the root
			if (isRoot) {
				// From the root, the summary and prompt appear only when something will be
				// installed or configured.
				if (conInfo.length() > 0 || gatewayInfo.length() > 0) {
					String msgKey = null;
					if (isLocalProxyUser) {
						msgKey = "CDB_INSTALL_LOCAL_USERS";
					} else {
						msgKey = isCommonSchema ? "CDB_INSTALL_COMMON_OBJS" : "CDB_INSTALL_COMMON_USERS";
					}
					console.println(SetupMessages.from(msgKey, installMsg.toString()));
					checkAppContainers(appContainers, "install");

					if (InstallUtils.isInteractiveMode(installParams)) {
						install = requestToContinue("cdb.install");
					} else {
						// Without a prompt, an unsupported release blocks the install unless
						// apex-ignore-minimum-version is exactly "true".
						if (apexMsg.length() > 0) {
							String ignoreApexMinVersion = installParams.get("apex-ignore-minimum-version");							
							install = "true".equals(ignoreApexMinVersion);
						}
					}
				}
			} // else doing an install in a pdb.
			else {
				// Inside a PDB the only reason to ask or stop is an unsupported release.
				if (apexMsg.length() > 0) {
					if (InstallUtils.isInteractiveMode(installParams))
						install = proceedWithApexUnsupportedRelease();
					else {
						String ignoreApexMinVersion = installParams.get("apex-ignore-minimum-version");						
						install = "true".equals(ignoreApexMinVersion);
					}
				}
			}

			// install ords if we got here
			if (install) {
				// Defaults rest.services.ords.add to true only when the caller did not set it.
				if (!installParams.containsKey("rest.services.ords.add")) {
					conMap.add("rest.services.ords.add", "true");
				}
				// Ask the user once which tablespaces to use, as the same users and
				// tablespaces will be used across PDBs.
				Map<String, String> tablespaceMap = TablespaceSetup.builder(console).build()
						.retrieveTablespaceParameters(conn, installParams, containers.keySet());
				// Tablespace choices are retrieved once for every container key, since the same
				// users and tablespaces apply across PDBs.
				conMap.add(tablespaceMap);

				// The container plan, for example "CDB$ROOT...|PDB1...", is what the installer
				// acts on.
				conMap.add("containers.info", conInfo.toString());
				// Empty schema.version marks that no schema exists yet.
				conMap.add("schema.version", "");
				conMap.add("db.product", dbProduct);
				conMap.add("db.version", dbVersion);
				// Interactive results carry the raw gateway state; command-line results carry the
				// decided gateway actions.
				if (InstallUtils.isInteractiveMode(installParams)) {
					// Note that the fields of each entry are delimited by ^ and the entries by |
					conMap.add("gateway.apex.info", gatewayApexInfo.toString());
					conMap.add("gateway.proxied.info", gatewayProxiedInfo.toString());
				} else {
					conMap.add("gateway.info", gatewayInfo.toString());
				}
				// Root results run the CDB-wide installer; PDB and non-CDB results run a single
				// install with the release and database name from the loop.
				if (isRoot) {
					conMap.add("installer", "cdb.install");
				} else {
					conMap.add("installer", "install");
					conMap.add("apex.release", apexRelease);
					conMap.add("db.name", dbName);
				}
			} else {
				// Declined, or blocked by the unsupported-release rule.
				conMap.add("installer", "skip");
			}
		}

		return conMap.build();
	}

	/**
	 * Like verifyInstall but for upgrades: it also records installs for PDBs that lack a schema
	 * and counts installs and upgrades so the right prompt is chosen. Version mismatches and query
	 * errors throw instead of skipping, and when nothing needs work it returns installer=none.
	 */
	private final Map<String, String> verifyUpgrade(Connection conn, Map<String, String> installParams,
			Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {

		// errMsg receives query errors and version mismatches; any content makes the method throw
		// after the loop.
		StringBuilder errMsg = new StringBuilder();
		StringBuilder upgradeMsg = new StringBuilder();
		StringBuilder conInfo = new StringBuilder();
		StringBuilder apexMsg = new StringBuilder();
		StringBuilder gatewayInfo = new StringBuilder();
		StringBuilder gatewayApexInfo = new StringBuilder();
		StringBuilder gatewayProxiedInfo = new StringBuilder();
		List<String> appContainers = new ArrayList<String>();

		// Starts from every install parameter, with cdb.root added for root connections.
		ImmutableMap.Builder<String, String> conMap = Immutables.maps().builder().add(installParams);
		if (isRoot) {
			conMap.add("cdb.root", "true");
		}

		String productVersion = installParams.get("product.version");
		String schemaVersion = null;
		String installStatus = null;
		String dbType = null;
		String dbName = null;
		String apexRelease = null;
		String dbProduct = null;
		String dbVersion = null;
		// pdbInstallCount counts PDB installs seen from the root; upgradeCount counts upgrades and
		// gateway actions. Together they choose the prompt.
		int pdbInstallCount = 0;
		int upgradeCount = 0;
		for (String containerName : containers.keySet()) {

			Map<String, String> values = containers.get(containerName);
			String mode = values.get("container.mode");
			String restricted = values.get("container.restricted");
			String conErrorMsg = values.get("container.error.msg");
			// Selects the root or PDB message wrapper for mismatch errors.
			String conKey = (containerName.equals("CDB$ROOT")) ? "CON_ROOT_MSG" : "CON_PDB_MSG";
			schemaVersion = values.get("container.schema.version");
			installStatus = values.get("container.install.type");
			dbType = values.get("container.db.type");
			// Set on every pass, so after the loop dbName and schemaVersion belong to the last
			// container visited.
			dbName = containerName;
			apexRelease = values.get("container.apex.release");
			LOG.fine("verifyUpgrade - containerName = " + containerName + " version = "
					+ values.get("container.schema.version") + " mode = " + mode + " restricted = " + restricted
					+ " installStatus = " + installStatus + " conErrorMsg = " + conErrorMsg + " dbType = " + dbType
					+ " apexRelease=" + apexRelease + " apexPubUser=" + values.get("container.apex.user.public")
					+ " proxiedUser=" + values.get("container.gateway.user"));

			if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
				errMsg.append(conErrorMsg).append("\n");
			} else if (isApplicationContainer(values)) {
				appContainers.add(containerName);
			} else {
				// The root is not upgraded here when it holds a common-user install or a local
				// proxy user is in use; only its PDBs are examined.
				if ("CDB$ROOT".equals(containerName)
						&& ("COMMON_USER".equals(installStatus) || "true".equals(installParams.get("local.proxy.user")))) {
					// nothing to do. Skip root here.
				} else if (isInstall(schemaVersion, installStatus)) {
					// The user connecting into the PDBs needs install and not error.
					if (conInfo.length() > 0) {
						conInfo.append("|");
					}
					// A PDB without a schema gets an install entry in the same plan as the
					// upgrades.
					conInfo.append(formatContainerInfo(containerName, "install", schemaVersion));

					// Only installs into PDBs seen from the root are counted and described.
					if (isRoot && dbType.equals("PDB")) {
						pdbInstallCount++;
						upgradeMsg.append(getContainerInstallMsg(containerName, productVersion, false))
								.append(getContainerModeMsg(mode, restricted)).append("\n");
					}
				} else if (isUpgrade(schemaVersion, productVersion)) {
					if (conInfo.length() > 0) {
						conInfo.append("|");
					}
					conInfo.append(formatContainerInfo(containerName, "upgrade", schemaVersion));
					// Every upgrade entry is counted so that the prompt reads as an upgrade.
					upgradeCount++;
					// requires connection to root
					if (isRoot) {
						upgradeMsg.append(getContainerUpgradeMsg(containerName, productVersion, schemaVersion))
								.append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
					} else {
						// Inside a PDB only the container name is recorded.
						upgradeMsg.append(containerName);
					}
				} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
					// A mismatch in any container aborts the whole upgrade after the loop.
					errMsg.append(SetupMessages.format(conKey, containerName,
							SetupMessages.format("ERR_PDB_MISMATCH_VERSION", productVersion, schemaVersion)))
							.append("\n");
				}

			}

			if (isApexUnsupportedRelease(apexRelease))
				apexMsg.append(InstallCommandLineMessages.format("APEX_UNSUPPORTED_RELEASE", apexRelease, containerName)).append("\n");

			// We only want to check if gateway user needs to be configured for a
			// pdb and not cdb$root.
			if (!"CDB$ROOT".equals(containerName)) {
				if (InstallUtils.isInteractiveMode(installParams)) {
					if (gatewayApexInfo.length() > 0) {
						gatewayApexInfo.append("|");
					}
					gatewayApexInfo.append(formatGatewayApexInfo(containerName, values));
					if (gatewayProxiedInfo.length() > 0) {
						gatewayProxiedInfo.append("|");
					}
					gatewayProxiedInfo.append(formatGatewayProxiedInfo(containerName, values));
				} else {
					// Check if gateway username and mode have not changed.
					Map<String, String> gatewayConfigureMap = checkGatewayConfigureType(installParams, values, true);
					// The gateway logic below mirrors verifyInstall, apart from the counting.
					if (gatewayConfigureMap == null || gatewayConfigureMap.isEmpty()) {
						// Unable to do anything, so just skip.
						// nothing to do
					} else {
						// configure.gateway and remove.gateway are both recorded as gateway.info
						// entries.
						if (!"none".equals(gatewayConfigureMap.get("installer"))) {
							String gwConfigType = gatewayConfigureMap.get("installer");
							String gwUser = null;
							String gwMode = null;
							if ("configure.gateway".equals(gwConfigType)) {
								gwUser = (gatewayConfigureMap.get("gateway.user") != null)
										? gatewayConfigureMap.get("gateway.user")
										: installParams.get("gateway.user");
							} else {// remove.gateway
								gwUser = gatewayConfigureMap.get("proxied.gateway.user");
							}
							gwMode = (gatewayConfigureMap.get("plsql.gateway.mode") != null)
									? gatewayConfigureMap.get("plsql.gateway.mode")
									: installParams.get("plsql.gateway.mode");
							if (gatewayInfo.length() > 0) {
								gatewayInfo.append("|");
							}

							gatewayInfo.append(formatContainerInfo(containerName, gwConfigType, gwUser, gwMode));
							// A gateway change counts as an upgrade, so the prompt becomes
							// cdb.upgrade even when no schema is upgraded.
							upgradeCount++;
							if (isRoot) {
								String msgKey = ("configure.gateway".equals(gwConfigType)) ? "CON_CONFIGURE"
										: "CON_REMOVE_CONFIGURED_USER";
								upgradeMsg.append(getContainerConfigureMsg(containerName, gwUser, productVersion,
										msgKey)).append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");

							} else {
								// if gateway.user=APEX_PUBLIC_USER and proxied, set the mode
								// unless it is already set.
								upgradeMsg.append(containerName);
								if ("proxied".equals(gatewayConfigureMap.get("plsql.gateway.mode"))
										&& "APEX_PUBLIC_USER".equals(gatewayConfigureMap.get("gateway.user"))) {
									if (!conMap.containsKey("plsql.gateway.mode")) {
										conMap.add("plsql.gateway.mode", "proxied");
									}
								}
							}
						} else if ("disabled".equals(gatewayConfigureMap.get("plsql.gateway.mode"))
								&& "APEX_PUBLIC_USER".equals(installParams.get("gateway.user"))) {
							// The old mode is removed before adding disabled so the new value
							// replaces it.
							conMap.remove("plsql.gateway.mode");
							// remove and then add
							conMap.add("plsql.gateway.mode", "disabled");
						}
					}
				}
			}

			if (dbProduct == null && values.get("container.db.product") != null) {
				dbProduct = values.get("container.db.product");
			}

			if (dbVersion == null && values.get("container.db.version") != null) {
				dbVersion = values.get("container.db.version");
			}

		}

		// Check if there are any containers found that are errors from querying their
		// status. If so,
		// we will not do any upgrade
		if (errMsg.length() > 0) {
			// Errors abort the upgrade with an InstallerException listing each message.
			conMap.add("installer", "skip");
			throw new InstallerException(errMsg.toString());
		}

		// No upgrades, installs or gateway actions: report completion and return installer=none.
		if (conInfo.length() <= 0 && gatewayInfo.length() <= 0) {
			if (appContainers.size() > 0) {
				checkAppContainers(appContainers, "upgrade");

			}
			// Prints the completion message with the product version even when the only containers
			// were application containers.
			console.println(SetupMessages.from("VERIFY_SCHEMA_COMPLETED", installParams.get("product.version")));
			conMap.add("installer", "none");
		} else {
			LOG.fine("verifyUpgrade - conInfo :" + conInfo.toString());

			// Inside a PDB, the root may forbid processing; a failure of the check itself is only
			// logged.
			if (!isRoot && dbType.equals("PDB")) {
				// Connected into the PDB, check whether ORDS in the CDB$ROOT allows
				// processing this PDB.

				try {
					if (!allowToProcessORDSInPDB(conn, dbName, installParams.get("product.version"), "upgrade")) {
						conMap.add("installer", "skip");
						LOG.info(SetupMessages.format("ERR_UPGRADE_ROOT_CONTAINS_ORDS", upgradeMsg.toString()));
						return conMap.build();
					}
				} catch (Exception e) {
					LOG.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT", e.getLocalizedMessage()));
				}
			}

			if (apexMsg.length() > 0)
				console.println(Translatables.notTranslatable(apexMsg.toString()));

			boolean upgrade = true;
			// requires connection to the root
			if (isRoot) {

				// From the root the summary is always printed, under the common-objects upgrade
				// key.
				console.println(SetupMessages.from("CDB_UPGRADE_COMMON_OBJS", upgradeMsg.toString()));
				checkAppContainers(appContainers, "upgrade");

				if (InstallUtils.isInteractiveMode(installParams)) {
					String installType = null;
					// Example: two PDB installs and no upgrades give the cdb.install prompt; a
					// single upgrade or gateway change makes it cdb.upgrade.
					if (pdbInstallCount > 0 && upgradeCount == 0) { //installing on pdbs only
						installType = "cdb.install";
					} else {
						installType = "cdb.upgrade";
					}
					// A declined prompt makes the result skip.
					upgrade = requestToContinue(installType);
				} else {
					if (apexMsg.length() > 0) {
						String ignoreApexMinVersion = installParams.get("apex-ignore-minimum-version");						
						upgrade = "true".equals(ignoreApexMinVersion);
					}
				}
			}
			else {
				if (apexMsg.length() > 0) {
					if (InstallUtils.isInteractiveMode(installParams)) {
						upgrade = proceedWithApexUnsupportedRelease();
					} else {
						String ignoreApexMinVersion = installParams.get("apex-ignore-minimum-version");					
						upgrade = "true".equals(ignoreApexMinVersion);
					}
				}
			}

			if (upgrade) {
				// Ask for the tablespaces only if there are PDBs to install into and
				// the DB default tablespaces are not used.
				if (pdbInstallCount > 0 && !TablespaceSetup.useDbDefaultTablespaces(installParams)) {
					// Tablespaces are requested only when at least one PDB gets a fresh install
					// and the caller did not choose the database defaults.
					Map<String, String> tabMap = TablespaceSetup.builder(console).build()
							.retrieveTablespaceParameters(conn, installParams, containers.keySet());
					conMap.add(tabMap);
				}

				// Both plan strings are always added, even when one of them is empty.
				conMap.add("containers.info", conInfo.toString());
				conMap.add("gateway.info", gatewayInfo.toString());
				conMap.add("db.product", dbProduct);
				conMap.add("db.version", dbVersion);
				// Root: CDB-wide upgrade with empty schema.version; otherwise a single upgrade
				// with the last container's schema version, release and name.
				if (isRoot) {
					conMap.add("installer", "cdb.upgrade");
					conMap.add("schema.version", "");
				} else {
					conMap.add("installer", "upgrade");
					conMap.add("schema.version", schemaVersion);
					conMap.add("apex.release", apexRelease);
					conMap.add("db.name", dbName);
				}

			} else {
				conMap.add("installer", "skip");
			}

		}

		return conMap.build();

	}

	private Map<String, String> verifyMigrateCDB(Connection conn, Map<String, String> installParams,
			Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {

		// Migration collects errors, the per-container plan, a summary and per-container
		// tablespaces; errors and a declined prompt both throw.
		StringBuilder errMsg = new StringBuilder();
		StringBuilder migrateMsg = new StringBuilder();
		StringBuilder conInfo = new StringBuilder();
		// For each planned container, a formatContainerInfo entry built from the container's
		// default and temporary schema tablespaces, "|"-separated.
		StringBuilder conTbs = new StringBuilder();
		
		// Every container is compared against the same product version.
		String productVersion = installParams.get("product.version");
		String schemaVersion = null;
		String installStatus = null;
		String dbProduct = null;
		String dbVersion = null;
		// The result starts as a copy of every install parameter.
		ImmutableMap.Builder<String, String> conMap = Immutables.maps().builder().add(installParams);
		// Each container takes the first matching branch: error, same version, install, upgrade,
		// mismatch; a container that matches none is left out of the plan.
		for (String containerName : containers.keySet()) {

			Map<String, String> values = containers.get(containerName);
			String mode = values.get("container.mode");
			String restricted = values.get("container.restricted");
			String conErrorMsg = values.get("container.error.msg");
			String conKey = (containerName.equals("CDB$ROOT")) ? "CON_ROOT_MSG" : "CON_PDB_MSG";
			String schemaDefTbs = values.get("container.tablespace.schema.default");
			String schemaTempTbs = values.get("container.tablespace.schema.temporary");
			schemaVersion = values.get("container.schema.version");
			installStatus = values.get("container.install.type");

			// Query errors are recorded before any version test.
			if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
				errMsg.append(conErrorMsg).append("\n");

			} else if (sameVersionJuilianDay(productVersion, schemaVersion)) {
				// SchemaVersion and Product Version have same structures.
				// The PDBs are handled as export.snapshot in the installer.
				if (conInfo.length() > 0) {
					conInfo.append("|");
				}
				// CDB$ROOT and PDB$SEED local metadata is uninstalled.

				if (containerName.equals("CDB$ROOT") || containerName.equals("PDB$SEED")) {
					// For matching versions the root and seed get an uninstall entry; every other
					// container gets export.snapshot.
					conInfo.append(formatContainerInfo(containerName, "uninstall", schemaVersion));

				} else
					conInfo.append(formatContainerInfo(containerName, "export.snapshot", schemaVersion));
				// Tablespace details are recorded for each container that enters the plan.
				if (conTbs.length() > 0) {
					conTbs.append("|");
				}
				// One tablespace entry per planned container, in the same order as conInfo.
				conTbs.append(formatContainerInfo(containerName, schemaDefTbs, schemaTempTbs));

				// All same-version containers share the migrate-CDB summary line.
				migrateMsg.append(getContainerMsg("CON_MIGRATE_CDB", containerName, productVersion)).append(" ")
						.append(getContainerModeMsg(mode, restricted)).append("\n");

			} else if (isInstall(schemaVersion, installStatus)) {
				if (conInfo.length() > 0) {
					conInfo.append("|");
				}
				// A container without a schema is installed as part of the migration.
				conInfo.append(formatContainerInfo(containerName, "install", schemaVersion));

				if (conTbs.length() > 0) {
					conTbs.append("|");
				}
				conTbs.append(formatContainerInfo(containerName, schemaDefTbs, schemaTempTbs));

				// The root's summary line always reads as the migration; other containers show the
				// install line.
				if (containerName.equals("CDB$ROOT")) {
					migrateMsg.append(getContainerMsg("CON_MIGRATE_CDB", containerName, productVersion)).append(" ")
							.append(getContainerModeMsg(mode, restricted)).append("\n");

				} else { // displays INSTALL for the container
					migrateMsg.append(getContainerInstallMsg(containerName, productVersion, false))
							.append(getContainerModeMsg(mode, restricted)).append("\n");

				}

			} else if (isUpgrade(schemaVersion, productVersion)) {
				if (conInfo.length() > 0) {
					conInfo.append("|");
				}
				conInfo.append(formatContainerInfo(containerName, "upgrade", schemaVersion));

				if (conTbs.length() > 0) {
					conTbs.append("|");
				}
				conTbs.append(formatContainerInfo(containerName, schemaDefTbs, schemaTempTbs));

				if (containerName.equals("CDB$ROOT")) {
					migrateMsg.append(getContainerMsg("CON_MIGRATE_CDB", containerName, productVersion)).append(" ")
							.append(getContainerModeMsg(mode, restricted)).append("\n");
				} else {
					// A PDB with an older schema shows an upgrade-and-migrate line with both
					// versions.
					migrateMsg.append(getContainerUpgradeMigrateMsg(containerName, productVersion, schemaVersion))
							.append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");

				}
			} else if (isInvalidProductVersion(schemaVersion, productVersion)) {
				// A mismatch in any container aborts the migration.
				errMsg.append(SetupMessages.format(conKey, containerName,
						SetupMessages.format("ERR_PDB_MISMATCH_VERSION", productVersion, schemaVersion)))
						.append("\n");
			}

			// First non-null product and version are kept for the result.
			if (dbProduct == null && values.get("container.db.product") != null) {
				dbProduct = values.get("container.db.product");
			}

			if (dbVersion == null && values.get("container.db.version") != null) {
				dbVersion = values.get("container.db.version");
			}

		}

		// Check if there are any containers found that are errors from querying their
		// status. If so,
		// we will not do any migration
		if (errMsg.length() > 0) {
			// Errors are wrapped in the same message key verifyInstall prints, but here they are
			// thrown.
			String msg = SetupMessages.format("ERR_CDB_INSTALL_PDB_EXISTS", errMsg.toString());

			throw new InstallerException(msg);
		}

		// Only a non-empty plan leads to a prompt and a result.
		if (conInfo.length() > 0) {
			LOG.fine("conInfo :" + conInfo.toString());

			// requires connection to the root
			boolean migrate = true;
			// From the root the summary is logged to the console and the user is always asked,
			// with no interactive-mode check.
			if (isRoot) {
				String msg = SetupMessages.format("CDB_UPGRADE_COMMON_OBJS", migrateMsg.toString());
				LOG.console(msg);
				migrate = requestToContinue("cdb.migrate");
			}

			// Declining is an error, because migration is required before this product version can
			// be used.
			if (!migrate) {
				throw new InstallerException(
						SetupMessages.format("ERR_MIGRATE_REQUIRED", installParams.get("product.version")));
			}

			// The plan and its tablespaces travel together; entries in conInfo and conTbs
			// correspond by container name.
			conMap.add("containers.info", conInfo.toString());
			// Read by the migration step to place each container's schema.
			conMap.add("container.schema.tablespaces", conTbs.toString());
			conMap.add("db.product", dbProduct);
			conMap.add("db.version", dbVersion);
			// Only root results set installer; a non-root result keeps whatever installer value
			// installParams carried.
			if (isRoot) {
				conMap.add("installer", "cdb.migrate");
				conMap.add("schema.version", "");
			}

		} else {
			// An empty plan outside the root is skipped; at the root nothing is added, so the
			// product info is still reported.
			if (!isRoot) { // the root is not skipped so the product info is still reported.
				conMap.add("installer", "skip");
			}
		}

		return conMap.build();

	}

	/**
	 * Helper method to determine if an object installation exists in the PDB
	 * 
	 * @param version       Valid non-empty string if a schema version exists in the
	 *                      PDB.
	 * @param installStatus Non-empty string with status of the schema
	 * @return True if an object / schema exists.
	 */
	private boolean isOrdsInstalled(final String version, final String installStatus) {
		// COMMON_USER counts as installed whatever the version; the three other statuses count
		// only with a non-empty version. Example: ("", "LOCAL_USER_LOCAL_SCHEMA") gives false,
		// ("21.1", "LOCAL_USER_LOCAL_SCHEMA") gives true.
		return installStatus.equals("COMMON_USER")
				|| (!NullOrEmpty.nullOrEmpty(version)
						&& (installStatus.equals("COMMON_USER_COMMON_SCHEMA")
								|| installStatus.equals("COMMON_USER_LOCAL_SCHEMA")
								|| installStatus.equals("LOCAL_USER_LOCAL_SCHEMA")));

	}

	/**
	 * Builds the one-entry container map used when connected as the public user.
	 */
	private Map<String, Map<String, String>> getPublicUserInfo() throws Exception {
		final String name = "ORDS_PUBLIC_USER";
		// The entry's value is an empty map; containersORDSVersion fills in the real values.
		Map<String, Map<String, String>> pubUserInfo = Immutables.maps().builder().add(name, Maps.empty()).build();
		return pubUserInfo;
	}

	/**
	 * Helper method to get the install message for container.
	 * 
	 * @param name
	 * @param prodVer
	 * @return Install message for the container
	 */
	private String getContainerInstallMsg(String name, final String prodVer, boolean isCdbCommonUsersOption) {
		// Wraps CON_INSTALL (with the product version) in the PDB or root container message.
		String conKeyMsg = "CON_PDB_MSG";
		String msg = SetupMessages.format("CON_INSTALL", prodVer);

		// For the root with the common-users option the install text is replaced by
		// CON_CREATE_COMMON_USERS, for example "CDB$ROOT: create common users" rather than an
		// install line.
		if (name.equals("CDB$ROOT")) {
			conKeyMsg = "CON_ROOT_MSG";
			if (isCdbCommonUsersOption) {
				msg = SetupMessages.getString("CON_CREATE_COMMON_USERS");
			}
		}

		return SetupMessages.format(conKeyMsg, name, msg);
	}

	/**
	 * Helper method to get the configure message for container.
	 * 
	 * @param name
	 * @param gatewayUser
	 * @return Configure message for the container
	 */
	private String getContainerConfigureMsg(String name, final String gatewayUser, final String prodVer,
			String msgKey) {
		// msgKey is CON_CONFIGURE or CON_REMOVE_CONFIGURED_USER and is formatted with the gateway
		// user and product version.
		String conKeyMsg = "CON_PDB_MSG";
		String msg = SetupMessages.format(msgKey, gatewayUser, prodVer);

		if (name.equals("CDB$ROOT")) {
			conKeyMsg = "CON_ROOT_MSG";

		}

		return SetupMessages.format(conKeyMsg, name, msg);
	}

	/**
	 * Helper method to get the upgrade message for ORDS.
	 * 
	 * @param name
	 * @param prodVer
	 * @param schemaVer
	 * @return Upgrade message for the container
	 */
	private String getContainerUpgradeMsg(final String name, final String prodVer, final String schemaVer) {
		// CON_UPGRADE takes the schema version first and the product version second, the reverse
		// of this method's parameters.
		String conKeyMsg = "CON_PDB_MSG";

		String msg = SetupMessages.format("CON_UPGRADE", schemaVer, prodVer);

		if (name.equals("CDB$ROOT")) {
			conKeyMsg = "CON_ROOT_MSG";

		}

		return SetupMessages.format(conKeyMsg, name, msg);
	}

	/**
	 * Helper method to get the upgrade message for ORDS.
	 * 
	 * @param name
	 * @param prodVer
	 * @param schemaVer
	 * @return Upgrade message for the container
	 */
	private String getContainerUpgradeMigrateMsg(final String name, final String prodVer, final String schemaVer) {
		// Same as getContainerUpgradeMsg but with the upgrade-during-migration text.
		String conKeyMsg = "CON_PDB_MSG";

		String msg = SetupMessages.format("CON_UPG_MIGRATE_CDB", schemaVer, prodVer);

		if (name.equals("CDB$ROOT")) {
			conKeyMsg = "CON_ROOT_MSG";

		}

		return SetupMessages.format(conKeyMsg, name, msg);
	}

	/**
	 * Prompts for or reads the privileged user credentials, connects with them
	 * and retrieves the parameters for the given install type.
	 * 
	 * @param installParams Set of install parameters to influence how the install
	 *                      will proceed
	 * @param installType   Type of operation to retrieve the parameters for
	 * @return Map of name value pairs containing the new values and settings to
	 *         process ORDS in the database
	 * @throws Exception Errors that occurred with the connection or missing data
	 *                   that is expected to be provided by the user
	 */
	private Map<String, String> privUserContainerParameters(Map<String, String> installParams, String installType)
			throws Exception {
		// Returns null when installType is none of the types handled below.
		Map<String, String> schemaParams = null;
		// Retry counters: a password error can be retried twice (three attempts in total) and a
		// user error four times, as checked below.
		int totalInvalidPwd = 0;
		int totalInvalidUsr = 0;
		boolean connected = false;

		// Check if interactive install. If not make sure we have the
		// priv user/pass credentials.
		boolean interactive = InstallUtils.isInteractiveMode(installParams);
		// Command-line runs cannot prompt, so both sys.user and sys.password must already be
		// present.
		if (!interactive && (NullOrEmpty.nullOrEmpty(installParams.get("sys.user"))
				|| NullOrEmpty.nullOrEmpty(installParams.get("sys.password")))) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_ADMIN_PWD_INSTALL"));
		}

		// Built once and reused on every retry.
		Prompt adminUserPrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
				.instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER")).build();

		String username = null;
		String password = null;
		try {
			// Loops until connected or a counter passes its limit; each failure either increments
			// a counter or throws.
			while (!connected && (totalInvalidPwd <= 2 && totalInvalidUsr <= 4)) {
				if (interactive) {
					username = adminUserPrompt.prompt(console);
					// The username is normalised by UserConnect.checkUsername before it is used to
					// connect.
					username = UserConnect.checkUsername(username);

					// ask password prompt.
					Prompt adminPasswordPrompt = Prompt.builder()
							.instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username),
									Prompt.Type.PASSWORD)
							.build();

					password = adminPasswordPrompt.prompt(console);
					// A prompted password is passed through Passwords.goingOut and prefixed with
					// "@"; a command-line password is used as given.
					password = "@" + Passwords.goingOut(password);
				} else {
					username = installParams.get("sys.user");
					username = UserConnect.checkUsername(username);
					password = installParams.get("sys.password");
				}
				// try-with-resources closes the privileged connection when this block ends, so all
				// work over it, including the recursive analysis, happens inside.
				try (Connection conn = UserConnect.getPrivilegeUserConnection(null, installParams, username, password)) {
					// A null connection throws InstallerException, which the SQLException handler
					// does not catch, so it is not retried.
					if (conn == null) {
						String errMsg = SetupMessages.format("ERR_CONN_FAILED", username, installParams.get("db.url"),
								"");
						LOG.warning(errMsg);
						throw new InstallerException(errMsg);
					} else {
						connected = true;
						// Create a new map using our new params including admin/priv user.

						Map<String, String> userParams = Immutables.maps().builder().add("sys.user", username)
								.add("sys.password", password).add(installParams).build();
						// upgrade and cdb.upgrade re-run the upgrade analysis, cdb.migrate
						// re-enters privUserInstallOrUpgrade over the privileged connection, and
						// gateway types just return the parameters with credentials.
						if ("cdb.upgrade".equals(installType) || "upgrade".equals(installType)) {
							schemaParams = retrieveUpgradeInfo(conn, userParams);
						} else if ("cdb.migrate".equals(installType)) {
							schemaParams = privUserInstallOrUpgrade(conn, userParams);
						} else if ("configure.gateway".equals(installType) || "remove.gateway".equals(installType)) {
							schemaParams = userParams;
						}
					}

				} catch (SQLException se) {
					// tryAgain stays false in command-line mode, so any SQL error there ends the
					// run.
					boolean tryAgain = false;
					String errMsg = null;
					if (interactive) {
						int errCode = 0;
						SQLException sqlEx = se;
						// Walks chained exceptions until one of the three recognised codes is
						// found; if none is, errCode ends holding the last exception's code.
						while (sqlEx != null) {
							errCode = sqlEx.getErrorCode();
							if (errCode == 1017 /* invalid PRIV_USER/password */ || errCode == 1031 /* PRIV_USER */
									|| errCode == 1403 /* PRIV_USER */) {
								break;
							}
							sqlEx = sqlEx.getNextException();
						}

						// Example: on the third wrong password the counter is 2, and 2 + 1 > 2, so
						// no retry is offered and the error is thrown.
						if (errCode == 1017 && totalInvalidPwd + 1 <= 2) {
							errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
							console.println(Translatables.notTranslatable(errMsg));
							totalInvalidPwd++;
							tryAgain = true;
						} else if (errCode == 1031 || (errCode == 1403 && totalInvalidUsr + 1 <= 4)) {
							// Privileged USER does not exist. Try again
							tryAgain = true;
							// Code 1031 retries without a limit test here; code 1403 only while
							// the counter stays within 4. The loop condition and the check below
							// end retries once the counter exceeds 4.
							errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
							console.println(Translatables.notTranslatable(errMsg));
							totalInvalidUsr++;
						}
					}

					// Unrecognised codes, exhausted retries and command-line failures are logged
					// and rethrown wrapped in InstallerException.
					if (!tryAgain) {
						errMsg = SetupMessages.format("ERR_CONN_FAILED", username, installParams.get("db.url"),
								se.getMessage());
						LOG.warning(errMsg);
						throw new InstallerException(se);
					}
				}

				// Check if connected. If not and no retries remain then alert user.
				if (!connected && (totalInvalidPwd > 2 || totalInvalidUsr > 4)) {
					LOG.warning(SetupMessages.getString("CANNOT_CONNECT_DB"));
					if (totalInvalidPwd > 2) {
						throw new InstallerException(SetupMessages.getString("MAX_RETRY_PASSWD_ALLOWED"));
					} else if (totalInvalidUsr > 4) {
						throw new InstallerException(SetupMessages.getString("MAX_RETRY_USER_ALLOWED"));
					} else {
						throw new InstallerException(
								SetupMessages.format("ERR_CONN_FAILED", username, installParams.get("db.url"), ""));
					}
				}
			}
		} finally {
			// drop the reference to the clear text password
			password = null;
		}

		// Holds the map produced over the privileged connection, which was closed on leaving the
		// try block.
		return schemaParams;
	}

	/**
	 * Compared with the prompt's choice; in every prompt below the YES option is added first.
	 */
	private static final String CHOICE_CONTINUE = "1";

	/**
	 * Shows the install, upgrade or migrate prompt and returns true only for the continue choice.
	 */
	private boolean requestToContinue(String installType) throws Exception {
		Prompt continuePrompt = null;

		// Prompt to continue.
		if ("cdb.install".equals(installType)) {
			continuePrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_INSTALL"))
					.addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_YES"))
					.addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_NO")).build();

		} else if ("cdb.upgrade".equals(installType)) {
			continuePrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE"))
					.addOption(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE_YES"))
					.addOption(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE_NO")).build();
		} else if ("cdb.migrate".equals(installType)) {
			continuePrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_MIGRATE"))
					.addOption(InstallCommandLineMessages.from("PROMPT_CON_MIGRATE_YES"))
					.addOption(InstallCommandLineMessages.from("PROMPT_CON_MIGRATE_NO")).build();
		}
		// Any answer other than the continue choice counts as no.
		String choice = continuePrompt.prompt(console);
		if (CHOICE_CONTINUE.equals(choice)) {
			return true;

		}

		return false;
	}
	
	/**
	 * Asks whether to continue despite an unsupported release; any choice other than the first
	 * declines.
	 */
	private boolean proceedWithApexUnsupportedRelease() throws Exception {
		Prompt continuePrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CONTINUE_INSTALL"))
				.addOption(InstallCommandLineMessages.from("OPTION_YES_INSTALL"))
				.addOption(InstallCommandLineMessages.from("OPTION_NO_INSTALL")).build();

		// The prompt reads its answer from the shared console.
		String choice = continuePrompt.prompt(console);
		if (CHOICE_CONTINUE.equals(choice)) {
			return true;

		}

		return false;
	}
	
	/**
	 * Reads the major number of a dotted release: "5.1.4" gives 5, below 18, so true; "19.2" gives
	 * false. A release without a dot, such as "20", or with a non-numeric major, such as "x.1", is
	 * logged and treated as supported.
	 */
	private boolean isApexUnsupportedRelease(String release) {
		if ( NullOrEmpty.nullOrEmpty(release) ) return false;
		String rel = release;		
		// The dot is escaped because String.split takes a regular expression.
		String[] relArry = rel.split("\\.");
		if ( relArry.length >= 2 ) {
			try {
				int relNum = Integer.parseInt(relArry[0]);
				// 18 is the lowest major release this check accepts as supported.
				if ( relNum >= 18 ) {
					return false;
				}
				return true;
			} catch (Exception e) {
				LOG.info("Error occurred parsing the APEX release. " + e.getLocalizedMessage());
				return false;
			}
		} else {
			LOG.fine("Cannot split the APEX release.  " + "release=" + release);
			return false;			
		}
	}

	/**
	 * Builds "container^publicUser^exists", for example "PDB1^APEX_PUBLIC_USER^true", or
	 * "PDB1^null^false" when the release or public user is missing.
	 */
	private String formatGatewayApexInfo(String db, Map<String, String> conValues) {
		StringBuilder sb = new StringBuilder(60);
		boolean exists = !(NullOrEmpty.nullOrEmpty(conValues.get("container.apex.release"))
				|| NullOrEmpty.nullOrEmpty(conValues.get("container.apex.user.public")));
		String apexPublicUser = (exists) ? conValues.get("container.apex.user.public") : "null";

		// Fields are separated by ^ and entries are later joined with |, so neither character can
		// appear in a value.
		sb.append(db).append("^").append(apexPublicUser).append("^").append(exists);
		return sb.toString();
	}

	/**
	 * Builds "container^proxiedUser^exists", for example "PDB1^SOME_USER^true", or
	 * "PDB1^null^false" when no proxied user is recorded.
	 */
	private String formatGatewayProxiedInfo(String db, Map<String, String> conValues) {
		StringBuilder sb = new StringBuilder(60);
		String proxiedGatewayUser = (NullOrEmpty.nullOrEmpty(conValues.get("container.gateway.user"))) ? "null"
				: conValues.get("container.gateway.user");
		// exists is derived from the placeholder, so a proxied user literally named "null" would
		// also read as absent.
		boolean exists = !"null".equals(proxiedGatewayUser);

		sb.append(db).append("^").append(proxiedGatewayUser).append("^").append(exists);
		return sb.toString();
	}

	/**
	 * Entry point for creating instances; the console given here is used for every prompt.
	 */
	public static Builder builder(final CommandConsole console) throws IOException {
		return new Builder(console);
	}

	/**
	 * Holds the console until build creates the setup instance.
	 */
	public static class Builder {
		private final CommandConsole console;

		Builder(final CommandConsole console) {
			this.console = console;
		}

		/**
		 * Each call creates a new instance sharing the same console.
		 */
		public InstallUpgradeSetup build() {
			return new InstallUpgradeSetup(console);
		}
	}

	/**
	 * Shared by all instances; fine-level messages carry the per-container details used for
	 * diagnosis.
	 */
	private final static Log LOG = Log.get(InstallUpgradeSetup.class);

}
