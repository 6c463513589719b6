/*
 * Reads, over one JDBC connection, whether the session sits in the container root and which schema
 * version is installed, and writes the chosen action and those facts into the shared install
 * parameters map. Each entry point sets cdb.root first and then the installer key. The
 * install/upgrade and validate paths also record schema.version when the schema exists. Two
 * private query helpers feed them, one for the container name and one for schema presence and
 * version. The restart path instead derives the action from the process and completed lists
 * already in the map.
 */
package oracle.dbtools.installer.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Works out, on the connected database, which installer action the setup commands run: the action
 * goes in the install parameters under "installer" ("install", "upgrade", or their "cdb." forms when
 * connected to the container root), with the installed schema version under "schema.version".
 */
class CdbPdbSetup {

    /**
     * Returns the same value it stores under installer. Example: schema version 3.0 with
     * product.version 3.1, connected to the root, gives cdb.upgrade, while product.version 3.0
     * gives current. The comparison is exact string equality, and any other value yields upgrade.
     */
    static String getInstallOrUpgrade(Connection conn, Map<String, String> installParams) throws SQLException {
        boolean root = isRoot(conn);
        installParams.put("cdb.root", Boolean.toString(root));
        String schemaVersion = schemaVersion(conn);
        String action;
        if (schemaVersion == null) {
            action = "install";
        } else {
            installParams.put("schema.version", schemaVersion);
            action = schemaVersion.equals(installParams.get("product.version")) ? "current" : "upgrade";
        }
        // Only install and upgrade take the cdb. prefix in the root; current stays unprefixed
        // there too.
        String processType = root && !"current".equals(action) ? "cdb." + action : action;
        installParams.put("installer", processType);
        return processType;
    }

    /**
     * Connected as the public user, the schema is installed; only its version decides.
     */
    static String getInstallOrUpgradeForPubUser(Connection conn, Map<String, String> installParams)
            throws SQLException {
        return getInstallOrUpgrade(conn, installParams);
    }

    /**
     * Goes on with the containers of the restart file that were not completed.
     */
    static void restartProcessingContainers(Connection conn, Map<String, String> installParams) throws SQLException {
        installParams.put("cdb.root", Boolean.toString(isRoot(conn)));
        // The guard is needed because splitting an empty string yields one empty entry rather than
        // an empty list.
        List<String> completed = Arrays.asList(
                NullOrEmpty.nullOrEmpty(installParams.get("container.completed.list")) ? new String[0]
                        : installParams.get("container.completed.list").split("\\|"));
        // Entries look like name^action, and container.process.list must be present. An entry is
        // dropped when either its name or the whole entry appears in the completed list, and order
        // is kept. Example: A^install|B^upgrade with completed A leaves B^upgrade.
        String remaining = Arrays.stream(installParams.get("container.process.list").split("\\|"))
                .filter(c -> !completed.contains(c.split("\\^")[0]) && !completed.contains(c)).collect(Collectors.joining("|"));
        installParams.put("containers.info", remaining);
        // Each remaining entry must carry a second ^ field. From B^upgrade the action is upgrade,
        // stored as cdb.upgrade; with nothing left it is skip, stored as cdb.skip.
        String action = remaining.isEmpty() ? "skip" : remaining.split("\\|")[0].split("\\^")[1];
        installParams.put("installer", action.startsWith("cdb.") ? action : "cdb." + action);
        LOG.fine("Restart containers: " + remaining);
    }

    static void retrieveContainersToUninstall(Connection conn, Map<String, String> installParams) throws SQLException {
        boolean root = isRoot(conn);
        installParams.put("cdb.root", Boolean.toString(root));
        // No schema query is made, because uninstall depends only on whether the session is in the
        // root.
        installParams.put("installer", root ? "cdb.uninstall" : "uninstall");
    }

    static void retrieveValidateParams(Connection conn, Map<String, String> installParams) throws SQLException {
        boolean root = isRoot(conn);
        installParams.put("cdb.root", Boolean.toString(root));
        String schemaVersion = schemaVersion(conn);
        if (schemaVersion == null) {
            // Without the schema there is nothing to validate, so the action is plain skip even in
            // the root, and schema.version is left as it was.
            installParams.put("installer", "skip");
        } else {
            installParams.put("schema.version", schemaVersion);
            installParams.put("installer", root ? "cdb.validate" : "validate");
        }
    }

    private static boolean isRoot(Connection conn) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(CON_NAME); ResultSet rs = stmt.executeQuery()) {
            // An empty result counts as not root, and the name match ignores case.
            return rs.next() && "CDB$ROOT".equalsIgnoreCase(rs.getString(1));
        }
    }

    /**
     * The installed schema version, or null where the schema is not installed.
     */
    private static String schemaVersion(Connection conn) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(SCHEMA_INSTALLED); ResultSet rs = stmt.executeQuery()) {
            // A zero count for the metadata user means not installed, and the version table is
            // then never queried, so its absence raises no error.
            if (!rs.next() || rs.getInt(1) == 0) {
                return null;
            }
        }
        try (PreparedStatement stmt = conn.prepareStatement(SCHEMA_VERSION); ResultSet rs = stmt.executeQuery()) {
            // An empty version table also reads as not installed.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static final Log LOG = Log.get(CdbPdbSetup.class);

    private static final String CON_NAME = "select sys_context('USERENV','CON_NAME') from dual";

    private static final String SCHEMA_INSTALLED = "select count(*) from all_users where username = 'ORDS_METADATA'";

    private static final String SCHEMA_VERSION = "select version from ords_metadata.ords_version";
}
