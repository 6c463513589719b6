package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.UnrecoverableException;

/**
 * Implements a {@link QueryStatement} that delegates all invocations to
 * a {@link PreparedStatement}.
 *
 */
public final class QueryStatementAdapter 
implements QueryStatement {
	
    private final PreparedStatement stmt;

    QueryStatementAdapter( PreparedStatement stmt ) {
        this.stmt = stmt;
    }

	/**
	 * A {@link SQLException} thrown by the {@link PreparedStatement#close()} method is
	 * captured into an {@link UnrecoverableException}.
	 */
	@Override
	public void close() {
		// Closing is rethrown unchecked, so callers of this adapter need not handle a checked
		// exception.
		try {
			stmt.close();
		} catch ( SQLException e ) {
			throw UnrecoverableException.unrecoverable( e );
		}
	}

	/**
	 * Equality, hash code and text all delegate to the wrapped statement, so an adapter compares
	 * equal to the statement it holds.
	 */
	@Override
	public boolean equals( Object obj ) {
		return stmt.equals( obj );
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return stmt.executeQuery();
	}

	@Override
	public int hashCode() {
		return stmt.hashCode();
	}

	@Override
	public String toString() {
		return stmt.toString();
	}
}
