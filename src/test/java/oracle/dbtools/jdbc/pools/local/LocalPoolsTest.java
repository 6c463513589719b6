/*
 * Sets up a configuration folder with global settings and several pool folders, creates the
 * database user the pools log in as, then boots the application's services for each query to take
 * a connection from a local pool. Each query call opens and closes its own ApplicationContext, so
 * pools are resolved from the files afresh every time. The tests check that a pool's settings
 * override the global ones, that pool names are lower-cased before lookup, and that a missing pool
 * file and a failed login come out as different exceptions.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Local pools: a folder of {@code <config>/databases} holding a {@code pool.xml}, whose settings
 * over those of {@code global/settings.xml} open connections to the (stand-in) database.
 */
class LocalPoolsTest {

    @TempDir
    static Path dir;

    static Path conf;

    static String folder;

    @BeforeAll
    static void configure() throws Exception {
        // System.setProperty returns the previous value, kept in folder so restore can put it
        // back, or clear the property if there was none.
        folder = System.setProperty("oracle.jdbc.standin.dir", dir.resolve("db").toString());
        // Runs once before any test; the pools log in as scott/tiger, so that user must exist in
        // the database on port 1522 before any query.
        try (Connection admin = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1522/freepdb1", "SYS", "syspw");
                Statement stmt = admin.createStatement()) {
            stmt.execute("create user scott identified by tiger");
        }
        conf = dir.resolve("conf");
        // Only the host is left to come from here: every pool file sets its own port 1522 and
        // service freepdb1, so a URL showing 1521 or global would mean the override failed.
        settings(conf.resolve("global/settings.xml"), "db.hostname", "localhost", "db.port", "1521", "db.servicename", "global");
        settings(conf.resolve("databases/default/pool.xml"), "db.port", "1522", "db.servicename", "freepdb1",
                "db.username", "scott", "db.password", "tiger");
        // Same as default except the password, so its failure can only come from the login.
        settings(conf.resolve("databases/bad/pool.xml"), "db.port", "1522", "db.servicename", "freepdb1",
                "db.username", "scott", "db.password", "wrong");
        // A folder name in mixed case, which the test reaches as sales.
        settings(conf.resolve("databases/Sales/pool.xml"), "db.port", "1522", "db.servicename", "freepdb1",
                "db.username", "scott", "db.password", "tiger");
        // Creates a directory named pool.xml, so the pool folder exists but holds no regular
        // settings file.
        Files.createDirectories(conf.resolve("databases/nopool/pool.xml"));
    }

    @AfterAll
    static void restore() {
        if (folder == null) {
            System.clearProperty("oracle.jdbc.standin.dir");
        } else {
            System.setProperty("oracle.jdbc.standin.dir", folder);
        }
    }

    /**
     * Values come in key/value pairs; an odd count makes values[i + 1] run past the end of the
     * array and throw.
     */
    static void settings(Path file, String... values) throws IOException {
        Properties props = new Properties();
        for (int i = 0; i < values.length; i += 2) {
            props.setProperty(values[i], values[i + 1]);
        }
        // Parent folders such as databases/default do not exist yet inside the temporary
        // directory.
        Files.createDirectories(file.getParent());
        try (var out = Files.newOutputStream(file)) {
            // Written in the Java properties XML format, with no comment.
            props.storeToXML(out, null);
        }
    }

    /** Boots the program's services for the configuration and runs the query on a connection of the pool. */
    static String query(String pool, String sql) throws Exception {
        // Services are found through the context class loader, and the log is set to the fallback
        // log before the context is built.
        Services.Builder services = ApplicationContext.using(Thread.currentThread().getContextClassLoader());
        services.set(Log.class, FallbackLog.log());
        // The context closes when the method returns, so each call boots and shuts down its own
        // services.
        try (ApplicationContext app = new ApplicationContext(ConfigurationContext.builder().using(conf.toUri()).build(), services)) {
            DataSourceTargets targets = app.services().acquire(DataSourceTargets.class);
            // Asks for a LOCAL pool by the given name; lookup failures such as
            // ConfigurationDoesNotExistException propagate from here to the caller.
            try (Connection c = targets.target(DataSourceIdentifier.builder(pool).poolType(PoolType.LOCAL).build()).getConnection();
                    ResultSet rs = c.createStatement().executeQuery(sql)) {
                assertTrue(rs.next());
                // Returns the connection URL and the first column, for example a URL ending
                // localhost_1522_freepdb1 followed by " SCOTT".
                return c.getMetaData().getURL() + " " + rs.getString(1);
            }
        }
    }

    @Test
    void aPoolOpensConnectionsWithItsOwnSettingsOverTheGlobalOnes() throws Exception {
        String user = query("default", "select user from dual");
        assertTrue(user.endsWith("/localhost_1522_freepdb1 SCOTT"), "host from global, port and service from the pool: " + user);
        assertTrue(query("default", "select 1 from dual").endsWith(" 1"));
        assertTrue(query("DEFAULT", "select 1 from dual").endsWith(" 1"), "pool names are looked up lower-cased");
        assertTrue(query("sales", "select 1 from dual").endsWith(" 1"), "a pool is named by its folder in lower case");

        assertThrows(ConfigurationDoesNotExistException.class, () -> query("nopool", "select 1 from dual"), "pool.xml must be a regular file");
        assertThrows(ConfigurationDoesNotExistException.class, () -> query("nosuch", "select 1 from dual"));
    }

    @Test
    void aWrongPasswordIsAPoolErrorCausedByTheDatabaseLoginError() throws Exception {
        // A working pool is queried first, so the later failure belongs to the bad pool and not to
        // booting the services.
        query("default", "select 1 from dual");

        ConnectionPoolException e = assertThrows(ConnectionPoolException.class, () -> query("bad", "select 1 from dual"));
        SQLException cause = assertInstanceOf(SQLException.class, e.getCause());
        // 1017 is the database's own error code for the rejected login, reached as the cause of
        // the pool error.
        assertEquals(1017, cause.getErrorCode(), cause.getMessage());
    }
}
