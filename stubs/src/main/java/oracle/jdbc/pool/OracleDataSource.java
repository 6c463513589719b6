/* Stand-in for the maker's JDBC driver data source: connections through the stand-in driver for a URL, user and password. */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

public class OracleDataSource implements DataSource {

    public void setURL(final String url) {
        this.url = url;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(final String user, final String password) throws SQLException {
        final Properties info = new Properties();
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        final Connection conn = DRIVER.connect(url, info);
        if (conn == null) {
            throw new SQLException("Invalid Oracle URL specified: " + url, "99999", 17067);
        }
        return conn;
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(final PrintWriter out) {
        // The writer is only kept; nothing here writes to it.
        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(final int seconds) {
        // The timeout is only stored and never reaches the driver, unlike the maker's data source,
        // which limits the login wait by it.
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isInstance(this);
    }

    private static final OracleDriver DRIVER = new OracleDriver();

    private int loginTimeout;
    private PrintWriter logWriter;
    protected String password;
    protected String url;
    protected String user;
}
