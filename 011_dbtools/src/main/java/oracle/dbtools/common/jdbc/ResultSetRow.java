/*
 * Captures the values of the result set's current row as a list, paired with a list of short
 * unique column aliases, and serves both through 1-based accessors. The constructor reads column
 * names from the metadata and asks the aliasing generator for aliases. It then converts each value
 * with the private massageValue. That method first calls the public massageValue, which turns
 * LOBs, Oracle timestamps, dates and string-convertible datums into plain Java values; it then
 * either buffers streams in memory or wraps nested cursors.
 */
package oracle.dbtools.common.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

class ResultSetRow extends ResultRows.Base implements ResultRow {

	ResultSetRow(ResultSet rs, int maxRows, boolean cache) {
		super();
		this.maxRows = maxRows;
		try {
			// JDBC column positions are 1-based, hence i + 1 throughout.
			int size = rs.getMetaData().getColumnCount();
			Map<String, String> columnAliasing = new HashMap<String,String>();
			// create lot of aliasing by original alias names
			for (int i = 0; i < size; i++) {
				// Keys are the column names and every value is null; duplicate names collapse to
				// one entry.
				columnAliasing.put(rs.getMetaData().getColumnName(i + 1), null);
			}
			//  create short unique alias with the generator
			columnAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, columnAliasing);
			
			for (int i = 0; i < size; i++) {
				String columnName = rs.getMetaData().getColumnName(i + 1);
				// Skipping this column makes the value and name lists shorter than the metadata
				// count, so indexes count only kept columns: with columns A, RN___, B, get(2)
				// returns B's value.
				if ("RN___".equals(columnName)) {
					continue;
				}
				// Must run while this row is current, since streams, LOBs and nested cursors read
				// from it.
				Object columnValue = massageValue(cache, rs, i + 1);
				columns.add(columnValue);
				names.add( AliasingGenerator.getAlias(columnAliasing,  columnName));
			}
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		}
	}

	@Override
	public Object get(int index) {
		// index is 1-based; 0 or a value past size() throws IndexOutOfBoundsException from the
		// list.
		Object value = columns.get(index - 1);
		return value;
	}

	@Override
	public <T> T get(int index, Class<T> type) {
		Object value = get(index);
		return PrimitiveTypes.valueOf(value, type);
	}
	
	@Override
	public String name(int index) {
		return names.get(index -1);
	}
	
	@Override
	public int size() {
		return columns.size();
	}

	/**
	 * With cache false the live stream is returned, readable only while the row is still current.
	 */
	private static InputStream cache(boolean cache, InputStream stream) {
		if (cache) {
			byte[] bytes;
			try {
				bytes = IOStreamsProvider.getInstance().asByteArray(stream);
			} catch (IOException e) {
				throw JDBCException.wrap(e);
			}
			// With cache on, the whole stream is read into memory so the value no longer depends
			// on the open cursor; the bytes are kept as they are.
			return new ByteArrayInputStream(bytes);
		} else {
			return stream;
		}
	}
	/**
	 * Same as the byte-stream variant, but reads the whole character stream into a String.
	 */
	private static Reader cache(boolean cache, Reader stream) {
		if (cache) {
			String text;
			try {
	            text = StreamCopy.string(stream);
	        } catch (IOException e) {
	        	throw JDBCException.wrap(e);
	        }
			return new StringReader(text);
		} else {
			return stream;
		}
	}

	private Object massageValue(boolean cache, ResultSet rs, int column)throws SQLException {
		Object value = rs.getObject(column);
		try {
			value = massageValue(value, rs, column);
			if (Reader.class.isInstance(value)) {
				value =  cache(cache, (Reader)value);
			} else if ( InputStream.class.isInstance(value)) {
				value =  cache(cache, (InputStream)value);
			} else if (value instanceof ResultSet) {
				// The nested cursor is iterated with the same row limit as the outer one.
				value = new ResultSetIterator("nested cursor, column: " + column, (ResultSet)value, maxRows,  true);
			}
			return value;
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		}
	}
	
	/**
	 * Branches are tested in order, so an Oracle timestamp is refetched as java.sql.Timestamp
	 * through rs.getTimestamp rather than stringValue; a Datum not convertible to String is
	 * returned unchanged.
	 */
	public Object massageValue(Object value, ResultSet rs, int column) throws SQLException {
		if (Blob.class.isInstance(value)) {
			value = new BlobInputStream((Blob) value);
		} else if (Clob.class.isInstance(value)) {
			value = new ClobReader((Clob) value);
		} else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value) || TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
			value = rs.getTimestamp(column);
		} else if (value instanceof ResultSet) {
			// nested cursors are wrapped by the caller
		} else if (value instanceof Datum) {
			Datum datum = (Datum)value;
			if (datum.isConvertibleTo(String.class)) {
				value = datum.stringValue();
			}
		}
		return value;
	}
	private final List<Object> columns = new ArrayList<Object>();
	/**
	 * Row limit handed to iterators over nested cursors.
	 */
	private final int maxRows;
	private final List<String> names = new ArrayList<String>();

}
