package oracle.dbtools.installer.container;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * What the container setups know of the connected database: whether it is a CDB and which
 * container the session is in ({@link #getDbinfo}), the containers to process, and for each the
 * state of the product's schema in it ({@link #containersORDSVersion}), with the rules that
 * decide between install, upgrade and nothing to do.
 */
public abstract class CdbPdbInfo {

    /**
     * Connects as the administrator (the sys.user and sys.password parameters, or the answers to
     * the prompts in interactive mode) and reads the parameters of the operation through
     * {@link #getParameters(Connection, Map)}.
     */
    protected Map<String, String> adminGetParameters(CommandConsole console, Map<String, String> installParams,
            Configuration conf) throws Exception {
        // Without prompts, both sys.user and sys.password must be given before any connection is
        // tried.
        boolean interactive = InstallUtils.isInteractiveMode(installParams);
        if (!interactive && (NullOrEmpty.nullOrEmpty(installParams.get("sys.user"))
                || NullOrEmpty.nullOrEmpty(installParams.get("sys.password")))) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_ADMIN_PWD_INSTALL"));
        }
        String dbUrl = UserConnect.getDBUrl(conf, installParams);
        Map<String, String> connParams = Immutables.<String, String>maps().builder().add(installParams)
                .add("db.url", dbUrl)
                .add("conn.factory.type", UserConnect.getConnectionFactoryType(conf, installParams).moniker())
                .build();
        int invalidPasswords = 0;
        while (true) {
            String username;
            String password;
            if (interactive) {
                username = UserConnect.checkUsername(Prompt.builder()
                        .headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
                        .instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER")).build().prompt(console));
                // The prompted password is passed on encoded and prefixed with "@", the form the
                // connecting code decodes.
                password = "@" + Passwords.goingOut(Prompt.builder()
                        .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username),
                                Prompt.Type.PASSWORD)
                        .build().prompt(console));
            } else {
                username = UserConnect.checkUsername(connParams.get("sys.user"));
                password = connParams.get("sys.password");
            }
            // The connection closes as soon as getParameters returns, so the returned map must not
            // depend on it.
            try (Connection conn = UserConnect.getPrivilegeUserConnection(conf, connParams, username, password)) {
                Map<String, String> userParams = Immutables.<String, String>maps().builder().add(connParams)
                        .add("sys.user", username).add("sys.password", password).build();
                return getParameters(conn, userParams);
            } catch (SQLException e) {
                // only a refused password is asked for again, and only in interactive mode
                if (!interactive || e.getErrorCode() != UserConnect.INVALID_USERNAME_PASSWORD
                        || ++invalidPasswords > UserConnect.MAX_INVALID_PW_ALLOWED) {
                    LOG.warning(SetupMessages.format("ERR_CONN_FAILED", username, dbUrl, e.getMessage()));
                    throw new InstallerException(e);
                }
                console.println(Translatables.notTranslatable(e.getMessage() + SetupMessages.getString("TRY_AGAIN")));
            }
        }
    }

    /**
     * The parameters of the operation, read on the administrator's connection; the setups that
     * connect through {@link #adminGetParameters} override it.
     */
    protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams) throws Exception {
        // By default the parameters come back unchanged.
        return installParams;
    }

    /**
     * @return key.conName, key.sessionUser, key.isCDB, key.isRoot, key.dbVersion and key.dbProduct
     *         of the session
     */
    protected Map<String, String> getDbinfo(Connection conn) throws SQLException {
        Map<String, String> info = new LinkedHashMap<>();
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(SESSION_SQL)) {
                if (rs.next()) {
                    info.put("key.conName", rs.getString(1));
                    info.put("key.sessionUser", rs.getString(2));
                }
            }
            try (ResultSet rs = stmt.executeQuery(CDB_SQL)) {
                // CDB_NAME is null outside a container database, and no row also gives false.
                info.put("key.isCDB", Boolean.toString(rs.next() && rs.getString(1) != null));
            }
        }
        // False where the session query returned no row and key.conName is missing.
        info.put("key.isRoot", Boolean.toString(CDB_ROOT.equals(info.get("key.conName"))));
        info.put("key.dbVersion", getFullDBVersion(conn));
        info.put("key.dbProduct", getDbProduct(conn));
        LOG.fine("Database info: " + info);
        return info;
    }

    /** @return the major release of key.dbVersion, 0 when it has none */
    protected int getDBVersion(Map<String, String> dbInfo) {
        // Takes the first dot-separated field: "19.0.0.0.0" gives 19. A value with no leading
        // number, such as "abc", gives 0.
        String version = dbInfo.get("key.dbVersion");
        if (NullOrEmpty.nullOrEmpty(version)) {
            return 0;
        }
        try {
            return Integer.parseInt(version.trim().split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return the database release, for example 19.0.0.0.0 */
    protected String getFullDBVersion(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(VERSION_SQL)) {
            // An empty string, not null, where no row comes back.
            return rs.next() ? rs.getString(1) : "";
        }
    }

    /**
     * The product's state in the container root: NONE (no product users there), COMMON_USER (the
     * users, no schema), COMMON_USER_COMMON_SCHEMA (the schema, whose version goes in the
     * schema.version parameter) or UNKNOWN.
     */
    protected String getRootInstallInfo(Connection conn, Map<String, String> installParams) throws SQLException {
        Map<String, String> values = ordsState(conn, true);
        String state = values.get("container.install.type");
        if ("COMMON_USER_COMMON_SCHEMA".equals(state)) {
            installParams.put("schema.version", values.get("container.schema.version"));
        }
        return state;
    }

    /** A database that is no CDB is processed as a single container, named by the session. */
    protected Map<String, Map<String, String>> getNonCdbInfo() {
        Map<String, Map<String, String>> info = new LinkedHashMap<>();
        info.put(NON_CDB, new LinkedHashMap<>());
        return info;
    }

    /**
     * The containers of the CDB to process, in container order, with their open mode: the
     * pdb.exclude list is left out, and closed or read only ones where pdb.skip.closed or
     * pdb.skip.readonly say so.
     */
    protected Map<String, Map<String, String>> getContainersToProcess(Connection conn, Map<String, String> installParams,
            String processType) throws SQLException {
        // Names are compared in upper case, with spaces around the commas ignored. For example,
        // "pdb1 , Pdb2" excludes PDB1 and PDB2.
        List<String> excluded = NullOrEmpty.nullOrEmpty(installParams.get("pdb.exclude")) ? List.of()
                : Arrays.asList(installParams.get("pdb.exclude").toUpperCase().split("\\s*,\\s*"));
        boolean skipClosed = Boolean.parseBoolean(installParams.get("pdb.skip.closed"));
        boolean skipReadOnly = Boolean.parseBoolean(installParams.get("pdb.skip.readonly"));
        Map<String, Map<String, String>> containers = new LinkedHashMap<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(CONTAINERS_SQL)) {
            while (rs.next()) {
                String name = rs.getString(2);
                String mode = rs.getString(3);
                // MOUNTED is the closed open mode. Containers that are excluded or skipped get no
                // entry at all.
                if (excluded.contains(name.toUpperCase()) || (skipClosed && MOUNTED.equals(mode))
                        || (skipReadOnly && READ_ONLY.equals(mode))) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                values.put("container.id", rs.getString(1));
                values.put("container.mode", mode);
                values.put("container.restricted", rs.getString(4));
                // True where the container is either an application root or an application PDB.
                values.put("container.application", Boolean.toString(
                        "YES".equalsIgnoreCase(rs.getString(5)) || "YES".equalsIgnoreCase(rs.getString(6))));
                containers.put(name, values);
            }
        }
        LOG.fine(processType + " containers: " + containers.keySet());
        return containers;
    }

    protected Map<String, Map<String, String>> containersORDSVersion(Connection conn,
            Map<String, Map<String, String>> containerInfoMap, boolean pdbOpenAsNeeded, String sessionUser)
            throws SQLException {
        return containersORDSVersion(conn, containerInfoMap, pdbOpenAsNeeded, sessionUser, null);
    }

    /**
     * For each container: its values from the container list, with the product's state in it
     * (container.install.type, container.schema.version), the database (container.db.type,
     * container.db.version, container.db.product), and the application platform's release and
     * public user where it is installed. In a CDB the session goes into each container in turn
     * (a closed one is opened where pdbOpenAsNeeded says so) and back to the root afterwards.
     */
    protected Map<String, Map<String, String>> containersORDSVersion(Connection conn,
            Map<String, Map<String, String>> containerInfoMap, boolean pdbOpenAsNeeded, String sessionUser,
            String runtimeUser) throws SQLException {
        Map<String, Map<String, String>> containers = new LinkedHashMap<>();
        String dbVersion = getFullDBVersion(conn);
        String dbProduct = getDbProduct(conn);
        // A map keyed by NON-CDB or by the public user holds a single container that is read in
        // the current session, with no container switches.
        boolean isCdb = !containerInfoMap.containsKey(NON_CDB) && !containerInfoMap.containsKey(PUBLIC_USER);
        try {
            for (Map.Entry<String, Map<String, String>> entry : containerInfoMap.entrySet()) {
                String name = entry.getKey();
                // A copy, so the caller's values are left unchanged.
                Map<String, String> values = new LinkedHashMap<>(entry.getValue());
                try {
                    if (isCdb) {
                        if (pdbOpenAsNeeded && MOUNTED.equals(values.get("container.mode"))) {
                            // A closed PDB is opened only where pdbOpenAsNeeded allows it.
                            // Otherwise the switch below still happens and the queries may fail
                            // for that container.
                            execute(conn, "alter pluggable database \"" + name + "\" open read write");
                        }
                        execute(conn, "alter session set container = \"" + name + "\"");
                    }
                    String conName = sessionContainer(conn);
                    // In a non-CDB the session's own container name replaces the placeholder key.
                    values.put("key.conName", isCdb ? name : conName);
                    values.put("container.db.type", !isCdb ? "NONCDB" : CDB_ROOT.equals(name) ? "CDB" : "PDB");
                    values.put("container.db.version", dbVersion);
                    values.put("container.db.product", dbProduct);
                    // Only the CDB root takes the root rules of ordsState.
                    values.putAll(ordsState(conn, isCdb && CDB_ROOT.equals(name)));
                    values.putAll(apexState(conn));
                    LOG.fine("Container " + name + " as " + sessionUser + " (runtime user " + runtimeUser + "): "
                            + values);
                } catch (SQLException e) {
                    // A failing container keeps the values gathered before the failure, gets the
                    // error message, and the loop goes on to the next container.
                    values.put("container.error.msg", SetupMessages.format("CON_PDB_MSG", name, e.getMessage()));
                }
                // A non-CDB is keyed by its real container name, falling back to the given key
                // where none was read.
                containers.put(isCdb ? name : values.getOrDefault("key.conName", name), values);
            }
        } finally {
            if (isCdb) {
                // Runs even after a failure so the session ends in the root. An exception here
                // replaces any exception already in flight.
                execute(conn, "alter session set container = " + CDB_ROOT);
            }
        }
        return containers;
    }

    /** The runtime user: the runtime.user parameter, ORDS_PUBLIC_USER where it is not given. */
    protected String getRuntimeUser(Map<String, String> installParams) {
        String runtimeUser = installParams.get("runtime.user");
        return NullOrEmpty.nullOrEmpty(runtimeUser) ? PUBLIC_USER : runtimeUser;
    }

    /** No schema version: the schema is to be installed (where its users are not common ones). */
    protected boolean isInstall(String schemaVersion, String installStatus) {
        // Common users with no schema version are not treated as an install.
        return NullOrEmpty.nullOrEmpty(schemaVersion) && !"COMMON_USER".equals(installStatus);
    }

    /** A schema older than the product is to be upgraded. */
    protected boolean isUpgrade(String schemaVersion, String productVersion) {
        // For example, schema 23.4 against product 24.1. Either version missing gives false.
        return !NullOrEmpty.nullOrEmpty(schemaVersion) && !NullOrEmpty.nullOrEmpty(productVersion)
                && VersionFormat.isEarlierVersion(schemaVersion, productVersion);
    }

    /** A schema newer than the product cannot be processed by it. */
    protected boolean isInvalidProductVersion(String schemaVersion, String productVersion) {
        // The reverse of isUpgrade: product 23.4 against schema 24.1 gives true.
        return !NullOrEmpty.nullOrEmpty(schemaVersion) && !NullOrEmpty.nullOrEmpty(productVersion)
                && VersionFormat.isEarlierVersion(productVersion, schemaVersion);
    }

    /** The product and the schema are the same version, build included. */
    protected boolean sameVersionJuilianDay(String productVersion, String schemaVersion) {
        // Neither version is earlier than the other as VersionFormat compares them. Either version
        // missing gives false.
        return !NullOrEmpty.nullOrEmpty(schemaVersion) && !NullOrEmpty.nullOrEmpty(productVersion)
                && !VersionFormat.isEarlierVersion(schemaVersion, productVersion)
                && !VersionFormat.isEarlierVersion(productVersion, schemaVersion);
    }

    protected boolean isApplicationContainer(Map<String, String> values) {
        return Boolean.parseBoolean(values.get("container.application"));
    }

    /**
     * Whether the product may be processed in a PDB: not where the container root holds its
     * schema, which the root's processing covers.
     */
    protected boolean allowToProcessORDSInPDB(Connection conn, String pdbName, String productVersion,
            String processType) throws SQLException {
        // The session always ends in pdbName, even where it was in another container before this
        // call.
        try {
            execute(conn, "alter session set container = " + CDB_ROOT);
            String rootState = ordsState(conn, true).get("container.install.type");
            LOG.fine(processType + " " + productVersion + " in " + pdbName + ": root holds " + rootState);
            // Only a common schema in the root blocks the PDB; common users alone do not.
            return !"COMMON_USER_COMMON_SCHEMA".equals(rootState);
        } finally {
            execute(conn, "alter session set container = \"" + pdbName + "\"");
        }
    }

    /** Says which application containers are left out of the operation. */
    protected void checkAppContainers(List<String> appContainers, String processType) {
        if (!NullOrEmpty.nullOrEmpty(appContainers)) {
            String names = String.join(", ", appContainers);
            LOG.warning(appContainers.size() == 1 ? SetupMessages.format("PDB_APP_CON_NAME", names)
                    : SetupMessages.format("PDBS_APP_CON_NAMES", names));
            // The key comes from the process type without its "cdb." prefix: "cdb.upgrade" gives
            // APP_CON_DOC_UPGRADE.
            LOG.warning(SetupMessages.getString("APP_CON_DOC_" + processType.replace("cdb.", "").toUpperCase()));
        }
    }

    /** containers.info entry: name^processType^version */
    protected String formatContainerInfo(String name, String processType, String version) {
        // For example, "PDB1^upgrade^24.1". Entries are joined with "|" and split on "^" when
        // restarting, so the fields must not contain either character.
        return name + "^" + processType + "^" + version;
    }

    /** gateway.info entry: name^configureType^gatewayUser^gatewayMode */
    protected String formatContainerInfo(String name, String configureType, String gatewayUser, String gatewayMode) {
        return name + "^" + configureType + "^" + gatewayUser + "^" + gatewayMode;
    }

    /** The container's open mode, as the message shows it. */
    protected String getContainerModeMsg(String mode, String restricted) {
        boolean isRestricted = "YES".equalsIgnoreCase(restricted);
        // An empty mode is reported as an error before the restricted flag is looked at.
        if (NullOrEmpty.nullOrEmpty(mode)) {
            return SetupMessages.getString("CON_MODE_ERR");
        } else if (READ_WRITE.equals(mode)) {
            return SetupMessages.getString(isRestricted ? "CON_MODE_OPEN_RW_RESTRICTED" : "CON_MODE_OPEN_RW");
        } else if (isRestricted) {
            return SetupMessages.format("CON_MODE_RESTRICTED", mode);
        }
        return SetupMessages.format("CON_MODE", mode);
    }

    /** The message msgKey (with the schema version) for the container root or a PDB. */
    protected String getContainerMsg(String msgKey, String name, String schemaVersion) {
        String conKey = CDB_ROOT.equals(name) ? "CON_ROOT_MSG" : "CON_PDB_MSG";
        return SetupMessages.format(conKey, name, SetupMessages.format(msgKey, schemaVersion));
    }

    private static String getDbProduct(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(PRODUCT_SQL)) {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    private static String sessionContainer(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(SESSION_SQL)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * container.install.type and container.schema.version of the session's container: NONE where
     * the product's users are missing; where its metadata user is there, the schema version from
     * its version table (none where it cannot be read).
     */
    private static Map<String, String> ordsState(Connection conn, boolean root) throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        boolean metadataUser = userExists(conn, METADATA_USER);
        boolean publicUser = userExists(conn, PUBLIC_USER);
        String version = null;
        // The version is only read where the metadata user exists. A failing read leaves it null
        // and is logged at fine level only.
        if (metadataUser) {
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(SCHEMA_VERSION_SQL)) {
                version = rs.next() ? rs.getString(1) : null;
            } catch (SQLException e) {
                LOG.fine("No schema version: " + e.getMessage());
            }
        }
        String state;
        // Either user alone is enough to leave NONE. Outside the root, any product user gives
        // LOCAL_USER_LOCAL_SCHEMA whatever the version; in the root, the version decides between
        // common schema and common user.
        if (!metadataUser && !publicUser) {
            state = "NONE";
        } else if (root) {
            state = version != null ? "COMMON_USER_COMMON_SCHEMA" : "COMMON_USER";
        } else {
            state = "LOCAL_USER_LOCAL_SCHEMA";
        }
        values.put("container.install.type", state);
        // This key is always present, even where its value is null.
        values.put("container.schema.version", version);
        return values;
    }

    /** The application platform's release and public user, where the platform is installed. */
    private static Map<String, String> apexState(Connection conn) throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        // The public user is recorded even where the release cannot be read; in that case the
        // release key is absent.
        if (userExists(conn, APEX_PUBLIC_USER)) {
            values.put("container.apex.user.public", APEX_PUBLIC_USER);
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(APEX_RELEASE_SQL)) {
                values.put("container.apex.release", rs.next() ? rs.getString(1) : null);
            } catch (SQLException e) {
                LOG.fine("No application platform release: " + e.getMessage());
            }
        }
        return values;
    }

    private static boolean userExists(Connection conn, String username) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(USER_EXISTS_SQL)) {
            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                // No row or a zero count means the user does not exist.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void execute(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    private static final Log LOG = Log.get(CdbPdbInfo.class);

    private static final String CDB_ROOT = "CDB$ROOT";
    private static final String NON_CDB = "NON-CDB";
    private static final String PUBLIC_USER = "ORDS_PUBLIC_USER";
    private static final String METADATA_USER = "ORDS_METADATA";
    private static final String APEX_PUBLIC_USER = "APEX_PUBLIC_USER";
    private static final String MOUNTED = "MOUNTED";
    private static final String READ_ONLY = "READ ONLY";
    private static final String READ_WRITE = "READ WRITE";

    private static final String SESSION_SQL = "select sys_context('USERENV','CON_NAME'), sys_context('USERENV','SESSION_USER') from dual";
    // what any user may read: the container database's name (none outside one), the release
    private static final String CDB_SQL = "select sys_context('USERENV','CDB_NAME') from dual";
    private static final String VERSION_SQL = "select version from product_component_version";
    private static final String PRODUCT_SQL = "select banner from v$version";
    private static final String CONTAINERS_SQL = "select con_id, name, open_mode, restricted, application_root, application_pdb from v$containers order by con_id";
    private static final String USER_EXISTS_SQL = "select count(*) from all_users where username = ?";
    private static final String SCHEMA_VERSION_SQL = "select version from ords_metadata.ords_version";
    private static final String APEX_RELEASE_SQL = "select version_no from apex_release";
}
