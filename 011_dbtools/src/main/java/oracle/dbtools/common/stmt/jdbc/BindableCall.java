/*
 * Bindable statement that can be queued into a batch, then executed to yield row counts and output
 * values.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.Statement;

public interface BindableCall extends Bindable, AutoCloseable {

    Statement statement();

    BindableCall batch() throws SQLException;

    void close() throws SQLException;

    BindableCallResults execute() throws SQLException;
}
