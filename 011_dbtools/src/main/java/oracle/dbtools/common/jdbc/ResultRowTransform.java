package oracle.dbtools.common.jdbc;

import java.sql.ResultSet;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;

/**
 * Transform for converting from {@code}java.sql.ResultSet{@code}s to {@code}oracle.dbtools.common.query.ResultRow{@code}s
 * 
 */
class ResultRowTransform implements Transform<ResultSet, ResultRow> {
	
	/**
	 * Private, so instances are made only through transform().
	 */
	private ResultRowTransform(final int maxRows, final boolean cacheLobs) {
		this.maxRows = maxRows;
		this.cacheLobs = cacheLobs;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.dbtools.common.util.Transform#apply(java.lang.Object)
	 */
	@Override
	public ResultRow apply(final ResultSet rs) {
		// Each call wraps the cursor's current row together with the same row limit and LOB
		// caching flag.
		return new ResultSetRow(rs, maxRows, cacheLobs);
	}
	
	/**
	 * @param maxRows
	 *            the maximum rows to fetch
	 * @param cacheLobs
	 *            whether to eagerly cache all {@code}BLOB{@code}s and {@code}CLOB{@code}s
	 * @return a new result cursor/rows transform using the given {@code}maxRows{@code} and {@code}cacheLobs{@code} flag
	 */
	public static Transform<ResultSet, ResultRow> transform(final int maxRows, final boolean cacheLobs) {
		return new ResultRowTransform(maxRows, cacheLobs);
	}
	
	/**
	 * Maximum number of rows to fetch.
	 */
	private final int maxRows;
	
	/**
	 * Whether to eagerly cache all {@code}BLOB{@code}s and {@code}CLOB{@code}s
	 */
	private final boolean cacheLobs;
}
