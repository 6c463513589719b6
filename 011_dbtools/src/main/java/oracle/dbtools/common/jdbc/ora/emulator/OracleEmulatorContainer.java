/*
 * Maps emulator container names to in-memory Derby databases: "jdbc:emulator:NAME" corresponds to
 * "jdbc:derby:memory:_TEST_NAME". Static helpers create or drop a database by connecting with a
 * create or drop attribute appended. container() builds an instance around a freshly loaded Derby
 * embedded driver. An instance only connects when it is given exactly its own emulator URL. Kind
 * classifies names as non-container, CDB root or pluggable, each with a fixed container id.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLWarning;
import java.util.Properties;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.logging.Log;

public class OracleEmulatorContainer {
    
    /**
     * The ids are what the emulated con_id query reports: 0 for the non-container database, 1 for
     * the root, 3 for any pluggable one.
     */
    public static enum Kind {
        CDB(1), NON_CONTAINER(0), PDB(3);
        
        /**
         * Any name other than the two fixed ones, including null, counts as pluggable.
         */
        public static Kind kind(final String containerName) {
            if (OracleEmulatorContainer.NON_CONTAINER.equals(containerName))
                return NON_CONTAINER;
            else if (CDB_ROOT.equals(containerName))
                return CDB;
            else
                return PDB;
        }
        
        Kind(final int containerId) {
            this.containerId = containerId;
        }
        
        public int containerId() { return this.containerId; }
        
        private final int containerId;
    }
    
    
    public static boolean acceptsURL(final String url) {
        // Null-safe and case-sensitive; only the prefix is checked.
        return url != null && url.startsWith(OracleEmulatorContainer.EMULATOR_URL_PREFIX);
    }
    
    /**
     * Recognizes both emulator and Derby in-memory URLs; any failure, including a null metadata
     * URL, counts as not an emulator connection.
     */
    public static boolean isEmulatorConnection(final Connection conn) {
        try {
            final DatabaseMetaData metadata = conn.getMetaData();
            if (metadata == null)
                return false;
            final String url = metadata.getURL();
            return url.startsWith(OracleEmulatorContainer.EMULATOR_URL_PREFIX) ||
                    url.startsWith(OracleEmulatorContainer.JAVA_DB_URL_PREFIX);
        }
        catch (final Throwable e) {
            return false;
        }
    }
    
    /**
     * No prefix check or case change: "jdbc:emulator:pdb1" gives "pdb1".
     */
    public static String containerName(final String url) {
        return url.substring(OracleEmulatorContainer.EMULATOR_URL_PREFIX.length());
    }
    
    public static void deleteContainer(final Log log,
            final String containerName) {
        // Derby drops the in-memory database named in the URL when the drop attribute is present.
        final String targetUrl =
            JAVA_DB_URL_PREFIX + containerName + DROP_DB;
        try {
            final Driver target = targetDriver();
            try (final Connection conn = target.connect(targetUrl, new Properties())) {
                /* Ignored */
            }
        }
        catch (final SQLNonTransientConnectionException e) {
            /* Expected when the database is dropped. */
            log.finest(e);
        }
        catch (final Throwable t) {
            log.finest(t);
            // Failures other than the expected drop signal are logged and rethrown without a
            // cause.
            throw new IllegalStateException();
        }
    }

    /**
     * True only when Derby returns no warning, which it issues when the database already exists;
     * any failure is logged and gives false.
     */
    public static boolean createContainer(final Log log,
            final String containerName) {
        final String targetUrl =
            JAVA_DB_URL_PREFIX + containerName + CREATE_DB;
        try {
            final Driver target = targetDriver();
            try (final Connection conn = target.connect(targetUrl, new Properties())) {
                final SQLWarning warning = conn.getWarnings();
                return warning == null;
            }
        }
        catch (final Throwable t) {
            log.finest(t);
            return false;
        }
    }

    /**
     * Checks nothing about existence and opens no connection; failure to load the Derby driver
     * becomes IllegalStateException.
     */
    public static OracleEmulatorContainer container(final Log log,
            final String containerName) {
        try {
            final Driver target = targetDriver();
            return new OracleEmulatorContainer(containerName, target);
        }
        catch (final Throwable t) {
            log.finest(t);
            throw new IllegalStateException(t);
        }
    }

    /**
     * A null or empty name means the non-container database, and names are uppercased: url("pdb1")
     * gives "jdbc:emulator:PDB1".
     */
    public static String url(final String name) {
        final String normalized = NullOrEmpty.nullOrEmpty(name)
            ? NON_CONTAINER.toUpperCase()
            : name.toUpperCase();
        return EMULATOR_URL_PREFIX + normalized;
    }

    /**
     * The name keeps its case while the emulator URL is uppercased; targetURL uses the name as
     * given.
     */
    private OracleEmulatorContainer(final String name,
            final Driver target) {
        this.name = NullOrEmpty.nullOrEmpty(name)
            ? NON_CONTAINER
            : name;
        this.url = url(this.name);
        this.target = target;
    }
    
    public Connection connect(final String user)
    throws SQLException {
        return connect(
            url(),
            new SortedProperties("user", user));
    }
    
    public Connection connect(final String url,
            final Properties info)
    throws SQLException {
        Connection conn = null;
        // Any other URL returns null, following the Driver convention for URLs that are not ours.
        if (this.url.equals(url)) {
            final String targetUrl = targetURL();
            conn = this.target.connect(targetUrl, info);
        }
        return conn;
    }
    
    public Connection connection()
    throws SQLException {
        return connect(url(), new Properties());
    }
    
    public void createSchema(final String name)
    throws SQLException {
        // Connects as the user named like the schema; the name is uppercased and embedded double
        // quotes are doubled so it stays one quoted identifier, for example ab"c becomes "AB""C".
        try (final Connection conn = connect(
                url(),
                new SortedProperties("user", name));
            final PreparedStatement ps = conn.prepareStatement(
                "CREATE SCHEMA \"" + name.toUpperCase().replace("\"", "\"\"") + "\"")) {
            ps.executeUpdate();
        }
    }
    
    public DriverPropertyInfo[] getPropertyInfo(final Properties info)
    throws SQLException {
        return this.target.getPropertyInfo(targetURL(), info);
    }
    
    public Kind kind() {
        return Kind.kind(this.name);
    }
    
    public String name() { return this.name; }
        
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("OracleEmulatorContainer [");
        if (this.name != null) {
            builder.append("name=");
            builder.append(this.name);
            builder.append(", ");
        }
        if (this.url != null) {
            builder.append("url=");
            builder.append(this.url);
        }
        builder.append("]");
        return builder.toString();
    }

    public String url() {
        return this.url;
    }

    private String targetURL() {
        return JAVA_DB_URL_PREFIX + this.name;
    }
    
    /**
     * Loads the Derby driver by class name on every call, so Derby is needed only at run time and
     * each call gets a new driver instance.
     */
    private static Driver targetDriver() {
        final Driver target =
            (Driver) Reflections.newInstance(Reflections.clazz("org.apache.derby.jdbc.EmbeddedDriver"));
        return target;
    }

    private final String name;
    private final Driver target;
    private final String url;
    
    static final String NON_CONTAINER = "ORCL11G";
    static final String CDB_ROOT = "CDB$ROOT";

    /**
     * Derby in-memory databases last only as long as the JVM.
     */
    private static final String JAVA_DB_URL_PREFIX =
        "jdbc:derby:memory:_TEST_";
    private static final String EMULATOR_URL_PREFIX =
        "jdbc:emulator:";
    private static final String CREATE_DB =
        ";create=true";
    private static final String DROP_DB =
        ";drop=true";
}
