/* Stand-in for the maker's connection pool data source: a small working replacement. */
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.ucp.ConnectionLabelingCallback;

/**
 * A data source whose connections come from a pool.
 */
public interface PoolDataSource extends DataSource {

    void setURL(String url) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setConnectionPoolName(String name) throws SQLException;

    String getConnectionPoolName();

    void setInitialPoolSize(int size) throws SQLException;

    void setMinPoolSize(int size) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    void setInactiveConnectionTimeout(int seconds) throws SQLException;

    void setMaxConnectionReuseCount(int count) throws SQLException;

    void setMaxStatements(int count) throws SQLException;

    void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

    void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

    void setONSConfiguration(String configuration) throws SQLException;

    void registerConnectionLabelingCallback(ConnectionLabelingCallback callback) throws SQLException;

    void setConnectionProperty(String name, String value) throws SQLException;

    int getAvailableConnectionsCount() throws SQLException;

    int getBorrowedConnectionsCount() throws SQLException;

    JDBCConnectionPoolStatistics getStatistics();
}
