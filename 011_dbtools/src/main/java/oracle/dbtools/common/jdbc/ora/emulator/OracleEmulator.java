/*
 * A JDBC driver that serves emulator URLs from in-memory Derby databases, one per named container,
 * and hands out connections wrapped in a proxy that imitates an Oracle connection. connect
 * resolves the container from the URL, opens the Derby connection through it, and adapt wraps the
 * result. For every URL except the non-container one, the wrapper also gets a function that opens
 * another container when SQL switches containers. Containers created here are tracked in a set so
 * close() can drop them.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.logging.Logger;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.logging.Log;

public class OracleEmulator implements Driver, AutoCloseable {

    public OracleEmulator() {
        this(FallbackLog.log());
    }
    
    public OracleEmulator(final Log log) {
        this.log = log;
    }

    @Override
    public boolean acceptsURL(final String url)
    throws SQLException {
        return OracleEmulatorContainer.acceptsURL(url);
    }

    @Override
    public void close() {
        // Iterates over a copy, so the removals made by deleteContainer do not affect the loop;
        // each failure is logged at finest and the remaining containers are still dropped.
        final Set<String> containers = new LinkedHashSet<>(this.containers);
        for (final String containerName : containers)
            try {
                deleteContainer(containerName);
            } catch (final Throwable t) {
                this.log.finest(t);
            }
    }
    
    @Override
    public Connection connect(final String url,
            final Properties info)
    throws SQLException {
        Connection conn = null;
        // URLs this driver does not accept yield null, as the Driver contract expects, so
        // DriverManager can try other drivers.
        if (acceptsURL(url)) {
            final OracleEmulatorContainer container = _container(url);
            conn = adapt(container, url, info);
        }
        return conn;
    }
    
    /**
     * Convenience overload: builds the URL from the container name and passes the user as the only
     * connection property.
     */
    public Connection connect(final String container,
            final String user)
    throws SQLException {
        return connect(
            url(container),
            new SortedProperties("user", user));
    }

    public OracleEmulatorContainer container(final String containerName)
    throws SQLException {
        final String url = url(containerName);
        return _container(url);
    }
    
    /**
     * The name is tracked only when creation reports success; Derby issues a warning when the
     * database already exists, so a pre-existing container is not dropped by close().
     */
    public void createContainer(final String container) {
        final boolean result =
            OracleEmulatorContainer.createContainer(this.log, container);
        if (result)
            this.containers.add(container);
    }
    
    public void createSchema(final String containerName,
            final String name)
    throws SQLException {
        // A null container name targets the non-container URL.
        final String url = containerName == null
            ? url()
            : url(containerName);
        final OracleEmulatorContainer container = _container(url);
        container.createSchema(name);
    }
    
    /**
     * If dropping fails unexpectedly, the container class throws IllegalStateException, so the
     * name stays in the tracked set.
     */
    public void deleteContainer(final String container) {
        OracleEmulatorContainer.deleteContainer(this.log, container);
        this.containers.remove(container);
    }

    @Override
    public int getMajorVersion() {
        return 12;
    }

    @Override
    public int getMinorVersion() {
        return 2;
    }

    @Override
    public Logger getParentLogger()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url,
            final Properties info)
    throws SQLException {
        throw new SQLException();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }
    
    /**
     * Does not check the URL prefix; callers pass either URLs already checked by acceptsURL or
     * URLs built by url().
     */
    private OracleEmulatorContainer _container(final String url)
    throws SQLException {
        final String containerName = OracleEmulatorContainer.containerName(url);
        return OracleEmulatorContainer.container(this.log, containerName);
    }
    
    private Connection adapt(final OracleEmulatorContainer container,
            final String url,
            final Properties info)
    throws SQLException {
        // The container returns null when the URL is not exactly its own. For example,
        // "jdbc:emulator:pdb1" yields container name "pdb1", whose own URL is
        // "jdbc:emulator:PDB1", so no connection is made and connect returns null.
        final Connection conn = container.connect(url, info);
        if (conn == null)
            return null;
        final boolean isNonContainer =
            OracleEmulator.NON_CONTAINER_URL.equals(url);
        // The non-container database gets no switching function and no container name.
        if (isNonContainer)
            return OracleEmulatorConnection.connection(null, null, conn);
        // Opens the connection for a container named in a switch. Function cannot throw checked
        // exceptions, so failures are wrapped in UndeclaredThrowableException, and Derby's
        // database-not-found code becomes the Oracle-style "pluggable database does not exist"
        // error.
        Function<String, Connection> connectionMapper =
            new Function<String, Connection>() {
                @Override
                public Connection apply(final String name) {
                    try {
                        final OracleEmulatorContainer switched = container(name);
                        return switched.connection();
                    } catch (final SQLException e) {
                        if (e.getErrorCode() == DERBY_DATABASE_NOT_FOUND)
                            throw new UndeclaredThrowableException(
                                OracleEmulatorException.containerDoesNotExist(name));
                        else
                            throw new UndeclaredThrowableException(e);
                    }
                }
            };
        return OracleEmulatorConnection.connection(connectionMapper, container.name(), conn);
    }

    public static String cdbName() {
        return OracleEmulatorContainer.CDB_ROOT;
    }
    
    public static boolean isEmulatorConnection(final Connection conn) {
        return OracleEmulatorContainer.isEmulatorConnection(conn);
    }

    public static String nonContainerName() {
        return OracleEmulatorContainer.NON_CONTAINER;
    }
    
    public static String url() {
        return OracleEmulator.NON_CONTAINER_URL;
    }

    public static String url(final String container) {
        return OracleEmulatorContainer.url(container);
    }

    /**
     * Names of containers successfully created through this driver; a concurrent set, so creation
     * and deletion can run from different threads.
     */
    private final CopyOnWriteArraySet<String> containers =
        new CopyOnWriteArraySet<>();
    private final Log log;
    private static final int DERBY_DATABASE_NOT_FOUND = 40000;
    /**
     * Resolves to "jdbc:emulator:ORCL11G", and adapt compares incoming URLs against it exactly.
     */
    private static final String NON_CONTAINER_URL =
        OracleEmulator.url(OracleEmulator.nonContainerName());
}
