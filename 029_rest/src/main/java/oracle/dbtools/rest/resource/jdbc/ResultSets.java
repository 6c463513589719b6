/*
 * Turns the current row of a JDBC ResultSet into an immutable map from column alias to converted
 * value. Aliases are generated once per call from every column name, and ignored columns are
 * skipped by their raw name. Each value passes through massage, which first tries a fixed set of
 * Java and Oracle types. Failing those, it looks up a datatype from the column metadata and lets
 * that datatype convert the value.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.json.OracleJsonValue;

@Provides
public class ResultSets {

	@Inject
	ResultSets() {
		//Inject.
	}

	/**
	 * Ignore duplicate columns
	 * @param rs Result set to convert to map 
	 */
	public Map<String, Object> columns(final ResultSet rs) throws SQLException {
		// An empty ignore set keeps every column.
		return columns(rs, Collections.<String>emptySet());
	}

	public Map<String, Object> columns(final ResultSet rs, final Set<String> ignore) throws SQLException {
			ImmutableMap.Builder<String, Object> map = Immutables.maps().builder();
		ResultSetMetaData metadata = rs.getMetaData();
		/*
		 * Per column datatype cache, filled lazily
		 */
		oracle.dbtools.raptor.datatypes.DataType[] datatypes = new oracle.dbtools.raptor.datatypes.DataType[metadata.getColumnCount()];
		Map<String, String> columnAliasing = new HashMap<String,String>();
		// Every column name, ignored or not, goes into the aliasing map before any alias is read.
		for(int i = 1; i <= metadata.getColumnCount(); i++){
			columnAliasing.put(metadata.getColumnName(i), null);
		}
		columnAliasing=AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, columnAliasing);
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				final String name = metadata.getColumnName(i);
				if (ignore.contains(name)) continue;
				final String alias = AliasingGenerator.ALIASINGGENERATOR.getAlias(columnAliasing, name);
				final Object value = massage(rs, i, datatypes);
				map.add(alias, value);
			}
			return map.build();
		}

	protected Object massage(ResultSet rs, int i, oracle.dbtools.raptor.datatypes.DataType[] datatypes) throws SQLException {
		final ResultSetMetaData metadata = rs.getMetaData();
		// JSON columns are fetched as OracleJsonValue, and every other column with plain
		// getObject.
		final Object value = (metadata.getColumnType(i) == oracle.jdbc.OracleTypes.JSON) ? rs.getObject(i, OracleJsonValue.class): rs.getObject(i);
		return massage(rs, i, value, datatypes);
	}
	

	/**
	 * With no cached datatype, plain values pass through unchanged: null, text, numbers,
	 * primitives, ROWIDs and nested result sets. A Clob becomes its character stream, tied to
	 * closing the Clob. Oracle timestamps and dates are read again as a Timestamp.
	 */
	protected Object massage(ResultSet rs, int i, Object value, oracle.dbtools.raptor.datatypes.DataType[] datatypes) throws SQLException {
		oracle.dbtools.raptor.datatypes.DataType datatype = datatypes[i-1];
		if (null==datatype) {
	        if (value == null || CharSequence.class.isInstance(value)
	                || PrimitiveTypes.isNumeric(value.getClass())
	                || PrimitiveTypes.isPrimitive(value) || RowId.class.isInstance(value)
	                || ResultSet.class.isInstance(value)) {
	                return  value;
	            } else if (Clob.class.isInstance(value)) {
	                // stream. Close statement may not close object
	                Reader r = ((Clob) value).getCharacterStream();
	                return Closeables.alsoClose(r, value);
	            } else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value) 
	            		|| TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
	                 return rs.getTimestamp(i);
	            } else {
	            	/*
	            	 * Fall back to a datatype looked up from the column metadata
	            	 */
	            	try {
	            		final JDBCDataTypeFactory dtFactory = JDBCDataTypeFactory.getInstance();
	    				final ResultSetMetaData metaData = rs.getMetaData();
	    				final Connection connection = rs.getStatement().getConnection();
	    				// The lookup result is cached even when null. A non-null datatype makes
	    				// the recursive call below take the datatype branch, while a null one, or
	    				// any exception, falls through to the Datum handling at the end.
	    				datatype = dtFactory.getDataType(connection,metaData, i);
	    				datatypes[i-1]=datatype;
	            		if (null!=datatype) {
	            			return massage(rs, i, value, datatypes);
	            		}
	            	}
	            	catch (Exception ex) {
	            		//suppress;
	            	}
	            }
		} else {
			// An unsupported datatype leaves the value to the Datum check below.
			if (datatype.isSupported()) {
				return datatype.getDataValue(value);
			}
		}
		// An Oracle Datum that can become a String is returned as its string value; anything else
		// is returned as read.
		if (value instanceof Datum) {
			Datum datum = (Datum)value;
			if (datum.isConvertibleTo(String.class)) {
			//WARNING NOT TOO CONTROLLABLE 
			return datum.stringValue();
			}
		}
		return value;
	    }
}
