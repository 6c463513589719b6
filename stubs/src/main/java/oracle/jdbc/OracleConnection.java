/* Stand-in for the maker's JDBC driver connection interface: the proxy-session members the program calls, over a plain java.sql.Connection. */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {

    /** Proxy session for a user named by the {@value #PROXY_USER_NAME} property. */
    int PROXYTYPE_USER_NAME = 1;

    /** Flag of {@link #close(int)}: close only the proxy session. */
    int PROXY_SESSION = 1;

    /** Flag of {@link #close(int)}: close the connection, it cannot be used again. */
    int INVALID_CONNECTION = 4096;

    String PROXY_USER_NAME = "PROXY_USER_NAME";

    /**
     * Work on as the proxy user given in the properties.
     */
    void openProxySession(int type, Properties properties) throws SQLException;

    boolean isProxySession();

    void close(int flags) throws SQLException;
}
