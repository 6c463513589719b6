package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.jdbc.BindableCall;

/**
 * A statement (DML or a call) prepared in a transaction: bind its parameters, then execute it.
 */
public interface JDBCCall extends Bindable, AutoCloseable {

	/**
	 * Returns a JDBCCall, so binding can chain into execute() or batch().
	 */
	@Override
	JDBCCall bind(Map<String, ?> binds) throws SQLException;

	@Override
	void close() throws SQLException;

	/**
	 * Runs the statement.
	 *
	 * @return the OUT parameters and generated columns, by name
	 */
	Map<String, Object> execute() throws SQLException;

	/**
	 * Adds the bound values to the batch that {@link #execute()} runs.
	 */
	BindableCall batch() throws SQLException;
}
