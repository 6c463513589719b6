/*
 * Adapts BindableCallImpl to the JDBCCall interface, using the call provider's shared log.
 */
package oracle.dbtools.common.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCallImpl;

/**
 * A call prepared by a {@link JDBCCallProvider}.
 */
class JDBCCallImpl extends BindableCallImpl implements JDBCCall {

	JDBCCallImpl(PreparedStatement preparedStatement, Statement stmt) {
		super(BaseJDBCCallProvider.LOG, preparedStatement, stmt, Immutables.maps());
	}

	@Override
	public JDBCCall bind(Map<String, ?> binds) throws SQLException {
		// Returns this rather than the superclass result, so chained calls keep the JDBCCall type.
		super.bind(binds);
		return this;
	}
}
