package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Transform;

/**
 * Iterator over {@code}JDBC ResultSet{@code} results
 * 
 */
class ResultSetIterator extends AbstractIterator<ResultRow> implements ResultRowIterator {
	
	/**
	 * @param stmt
	 *            the {@code}SQL{@code} query
	 * @param rs
	 *            the query {@code}JDBC ResultSet{@code}
	 * @param maxRows
	 *            the maximum number of rows to fetch
	 * @param cacheLobs
	 *            whether to eagerly cache all {@code}BLOB{@code}s and {@code}CLOB{@code}s
	 */
	ResultSetIterator(final String stmt, final ResultSet rs, final int maxRows, final boolean cacheLobs) {
		this.stmt = stmt;
		this.rs = rs;
		this.maxRows = maxRows;
		// Must follow the maxRows assignment, because transform() reads the maxRows field.
		this.transform = transform(cacheLobs);
		this.closed = false;
	}
	
	@Override
	public void close() throws IOException {
		// Sets closed only after the result set is closed; advance() checks rs.isClosed() and does
		// not use this flag.
		Closeables.close(rs);
		closed = true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		//@formatter:off
		return new StringBuilder()
			.append("ResultSetIterator")
			.append(" [")
			.append("stmt=")
			.append(stmt)
			.append(", closed=")
			.append(closed)
			.append(", rs=")
			.append(rs)
			.append(", transform=")
			.append(transform)
			.append("]")
			.toString()
			;
		//@formatter:on
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.dbtools.common.util.AbstractIterator#advance()
	 */
	@Override
	protected ResultRow advance() {
		ResultRow next = null;
		try {
			// rs.next() is called before the count check, so at the limit one extra row is still
			// fetched from the cursor; with maxRows 0 no row is ever returned.
			if (!rs.isClosed() && rs.next() && count < maxRows) {
				next = transform.apply(rs);
				++count;
			}
		}
		catch (final SQLException sql) {
			throw JDBCException.wrap(sql);
		}
		return next;
	}
	
	private Transform<ResultSet, ResultRow> transform(final boolean cacheLobs) {
		return ResultRowTransform.transform(maxRows, cacheLobs);
	}
	
	/** Count of results for this iteration. */
	private int count;
	
	/** Whether iteration has been closed and no further operations should be performed. */
	private boolean closed;
	
	/** Adapter for converting a result set object into adapter collection type. */
	private final Transform<ResultSet, ResultRow> transform;
	
	/** Maximum number of rows to fetch. */
	private final int maxRows;
	
	/** The record set that will provide values for all operations. */
	private final ResultSet rs;
	
	/** The query {@code}SQL{@code} for this iteration. */
	private final String stmt;
}
