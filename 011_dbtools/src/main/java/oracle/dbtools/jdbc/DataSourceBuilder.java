package oracle.dbtools.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Configures and builds a JDBC data source.
 *
 * @param <T> the builder type
 */
public interface DataSourceBuilder<T extends DataSourceBuilder<T>> {

    /**
     * Each setter returns T, the concrete builder, so chained calls keep its own methods.
     */
    T url(String url) throws SQLException;

    T user(String user) throws SQLException;

    T password(String password) throws SQLException;

    DataSource build() throws SQLException;
}
