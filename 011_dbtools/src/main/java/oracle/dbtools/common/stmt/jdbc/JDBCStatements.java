/*
 * Factory for bindable calls, bindable queries and batch scripts built on JDBC connections or
 * prepared statements.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

public interface JDBCStatements {

    BindableCall call(final Connection conn, final Statement stmt) throws SQLException;

    QueryStatement query(PreparedStatement preparedStatement);

    BindableQuery query(Connection conn, Statement stmt) throws SQLException;

    JDBCBatchStatements batchStatements(CharSequence text);
}
