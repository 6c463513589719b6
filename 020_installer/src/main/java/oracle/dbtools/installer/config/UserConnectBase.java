/*
 * Opens privileged JDBC connections for setup. validateUserConnect loops over a user and password,
 * taken from the parameters or prompted for, and builds a connection through the connection
 * factory. validateBequeathConnect logs on locally as SYSDBA through the OCI driver and can switch
 * into a named container. Each either hands back the open connection, which the caller then owns
 * and must close, or closes it and returns null. Failures become an InstallerException with a
 * formatted message. setHostPortSrvcDomainName copies the session's host, service and domain into
 * the same map.
 */
package oracle.dbtools.installer.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Connects the setup commands as the privileged user: the user and password come from the install
 * parameters or are prompted for, the database from the parameters or the given configuration.
 */
abstract class UserConnectBase {

    /**
     * With stayConnected false this is only a check: the connection is closed and null returned.
     * The URL and factory type are resolved once before the loop, so only the user and password
     * can change between attempts.
     */
    Connection validateUserConnect(Console console, Map<String, String> installParams, Configuration conf,
            boolean stayConnected) throws InstallerException {
        boolean silentMode = InstallParams.isSilentMode(installParams);
        String url = conf != null ? UserConnect.getDBUrl(conf) : UserConnect.getDBUrl(installParams);
        String moniker = UserConnect.getConnectionFactoryType(installParams).moniker();
        int invalidPwd = 0;
        while (true) {
            // The user and password are read afresh on every pass of the loop.
            String user = SetupUtils.settingValue(console, installParams, "sys.user", SYS_USER, silentMode);
            String password = SetupUtils.settingPassword(console, installParams, user, "sys.password", false, silentMode);
            Connection conn = null;
            try {
                LOG.console(SetupMessages.format("DB_CONN_USER_URL", user, url));
                // A password starting with @ has the marker stripped and goes through
                // Passwords.comingIn, matching the "@" + Passwords.goingOut form CdbPdbInfo
                // builds; any other password is used as given.
                conn = ConnectionFactory.builder().factoryType(UserConnect.getConnectionFactoryType(installParams).factoryType())
                        .user(user, password.startsWith("@") ? Passwords.comingIn(password.substring(1)) : password).url(url).properties(new Properties()).build()
                        .getConnection();
                // These are recorded only after a connection succeeds, so a failed attempt leaves
                // db.url and conn.factory.type untouched.
                installParams.put("db.url", url);
                installParams.put("conn.factory.type", moniker);
                if (!stayConnected) {
                    Closeables.close(conn);
                    return null;
                }
                return conn;
            } catch (SQLException e) {
                // This closes a connection opened before the failure; conn is still null if the
                // builder itself threw.
                Closeables.close(conn);
                // an invalid password may be entered again, twice at most
                if (e.getErrorCode() == INVALID_USERNAME_PASSWORD && !silentMode && console != null && ++invalidPwd <= 2) {
                    console.printf("%s%n", e.getMessage() + SetupMessages.getString("TRY_AGAIN"));
                    // Removing the refused password keeps the next pass from reading the same
                    // value from the parameters.
                    installParams.remove("sys.password");
                    continue;
                }
                // This is reached for any other error code, in silent mode, without a console, or
                // on the third refusal, where ++invalidPwd reaches 3.
                String msg = SetupMessages.format("ERR_CONN_FAILED", user, url, e.getMessage());
                LOG.warning(msg);
                throw new InstallerException(msg);
            }
        }
    }

    Connection validateBequeathConnect(Console console, Map<String, String> installParams, boolean stayConnected)
            throws InstallerException {
        Properties props = new Properties();
        // The internal_logon=sysdba property, together with the empty-service OCI URL, logs on to
        // the local instance as SYSDBA without a user or password.
        props.put("internal_logon", "sysdba");
        Connection conn = null;
        try {
            conn = DriverManager.getConnection("jdbc:oracle:oci8:@", props);
            String pdbName = installParams.get("use.pdbname");
            if (!NullOrEmpty.nullOrEmpty(pdbName)) {
                try (Statement stmt = conn.createStatement()) {
                    // The name is wrapped in double quotes, so Oracle matches it case-sensitively
                    // as written.
                    stmt.executeUpdate("ALTER SESSION SET CONTAINER = \"" + pdbName + "\"");
                }
            }
            if (!stayConnected) {
                Closeables.close(conn);
                return null;
            }
            return conn;
        } catch (SQLException e) {
            // This covers a failure in either the logon or the container switch.
            Closeables.close(conn);
            String msg = SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", e.getMessage());
            LOG.warning(msg);
            throw new InstallerException(msg);
        }
    }

    /**
     * Records the host, port, service name and domain the connected session reports in the install
     * parameters.
     */
    void setHostPortSrvcDomainName(Connection conn, Map<String, String> installParams) throws SQLException {
        // Only the first row is read, and an empty result leaves the map unchanged.
        try (PreparedStatement stmt = conn.prepareStatement(HOST_SERVICE_DOMAIN); ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                putIfPresent(installParams, "db.hostname", rs.getString(1));
                putIfPresent(installParams, "db.servicename", rs.getString(2));
                putIfPresent(installParams, "db.domain", rs.getString(3));
            }
        }
    }

    /**
     * Null or empty values are skipped, so an existing entry is never overwritten with a blank.
     */
    private static void putIfPresent(Map<String, String> installParams, String key, String value) {
        if (!NullOrEmpty.nullOrEmpty(value)) {
            installParams.put(key, value);
        }
    }

    private static final Log LOG = Log.get(UserConnectBase.class);

    /**
     * Oracle error ORA-01017, invalid username or password, is the only code that allows another
     * attempt.
     */
    private static final int INVALID_USERNAME_PASSWORD = 1017;

    private static final Setting SYS_USER = Setting.setting("DB_SYS_USER", "sys.user", "SYS");

    private static final String HOST_SERVICE_DOMAIN = "select sys_context('USERENV','SERVER_HOST'), "
            + "sys_context('USERENV','SERVICE_NAME'), sys_context('USERENV','DB_DOMAIN') from dual";
}
