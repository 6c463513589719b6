/*
 * Bindable, paginated query statement that accepts a map of named parameters and can be closed.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.stmt.Bindable;

public interface BindableQuery extends Bindable, QueryStatement, Paginated, AutoCloseable {

    void close() throws SQLException;

    BindableQuery bind(Map<String, ?> parameters) throws SQLException;
}
