package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Bindable;

/**
 * A statement (DML or a call) prepared in a transaction: bind its parameters, then execute it.
 */
public interface JDBCCall extends Bindable, AutoCloseable {

	@Override
	JDBCCall bind(Map<String, ?> binds) throws SQLException;

	@Override
	void close() throws SQLException;

	/**
	 * Adds the values bound so far as one row of a batch; {@link #execute()} then runs every row.
	 */
	Bindable batch() throws SQLException;

	/**
	 * Runs the statement.
	 *
	 * @return the OUT parameters and generated columns, by name
	 */
	Map<String, Object> execute() throws SQLException;
}
