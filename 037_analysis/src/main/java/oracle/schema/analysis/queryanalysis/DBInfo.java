/*
 * Caches the column catalogue read through JDBC metadata and answers lookups against it. load
 * fills two parallel lists, full names in the form SCHEMA.table.column and JDBC type codes, and
 * reads each schema at most once. getColumnType and the isValid checks then scan these lists. The
 * validity checks and the real table name lookup memoize their results in maps, and column, table
 * and schema keys share a single validity map. Before the first load every check returns false or
 * null.
 */
package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class DBInfo {

	/**
	 * Parallel to columnTypes: the type of columns.get(i) is columnTypes.get(i). Both lists stay
	 * null until the first load.
	 */
	private ArrayList<String> columns = null;
	private ArrayList<Integer> columnTypes = null;
	
	private ArrayList<String> schemas = new ArrayList<String>();
	/**
	 * Each check uses its own key form: SCHEMA.table.col for columns, SCHEMA.TABLE. with a
	 * trailing dot for tables, and the bare schema for schemas. Entries are never removed, so a
	 * later load does not change answers that are already cached.
	 */
	private HashMap<String, Boolean> validMapCash = new HashMap<>();
    private HashMap<String, String> TableQueryNameToRealNameMapCash = new HashMap<>();

	public void load(Connection conn) throws SQLException {
		DatabaseMetaData m = conn.getMetaData();
		ResultSet cols = m.getColumns(null, null, null, null);
		fillColumns(cols);
		cols.close();
	}

	public void load(Connection conn, String schema_) throws SQLException {
		// Skips SYS and any schema already read, so repeated calls add no duplicate entries.
		if (schemas.contains(schema_) || schema_.equals("SYS")) return;
		schemas.add(schema_);
		DatabaseMetaData m = conn.getMetaData();
		
		ResultSet cols = m.getColumns(null, schema_, null, null);
		fillColumns(cols);
		cols.close();
	}

	private void fillColumns(ResultSet cols) throws SQLException {
		if (columns == null){
			columns = new ArrayList<>();
		}
		if (columnTypes == null){
			columnTypes = new ArrayList<>();
		}
		// Both lists are appended in the same iteration, which keeps their indexes paired.
		while (cols.next()) {
			String schema= cols.getString("TABLE_SCHEM");
			String table= cols.getString("TABLE_NAME");
			String col= cols.getString("COLUMN_NAME");
			int dataTypeCode = cols.getInt("DATA_TYPE");
			// Only the schema part is uppercased; table and column names are kept exactly as the
			// metadata returns them.
			String fullColName= concat(schema, table, col);
			columnTypes.add (dataTypeCode);
			columns.add(fullColName);
		}
	}

	/**
	 * Needs an exact string match on the built key, so the table and column must match the stored
	 * case.
	 */
	public boolean isValid(String schema, String table, String col) {
		if (columns == null) return false;
		String fullColName= concat(schema, table, col);
		Boolean cashed = validMapCash.get(fullColName);
		if (cashed == null) {
			cashed = new Boolean(false);
			for(String existingFullName:columns){
				if (fullColName.equals(existingFullName))
					cashed = true;
			}
			validMapCash.put(fullColName, cashed);
		}
		return cashed;
	}
	
	/**
	 * The argument is uppercased and stripped of quotes before comparing, but stored names are
	 * compared as they are, and the first match wins. For example, scott.emp."ID" becomes
	 * SCOTT.EMP.ID. A code JDBCType does not know yields "UKNOWN", and no match yields null.
	 */
	public String getColumnType(String schemaTableCol){
		String jType=null;
		if (columns == null) return jType;
		int index =0;
		while (index<columns.size()){
			String existingFullName =columns.get(index);

			if(schemaTableCol.toUpperCase().replace("\"", "").equals(existingFullName)){
				int typeCode = columnTypes.get(index);
				try {
					jType = JDBCType.valueOf(typeCode).getName();
				}catch(Exception e){
					jType="UKNOWN";
				}
				break;
			}
			index++;
		}
		return jType;
	}

	public String getColumnType (String schema, String table, String col){
		String fullColName= concat(schema, table, col);
		return getColumnType(fullColName);
	}

	public boolean isValid(String schema, String table) {
		// Only checks the table name: valid if any known column belongs to the table
		if (columns == null) return false;

		// The trailing dot stops a prefix match on longer table names; for example, scott with emp
		// gives SCOTT.EMP., which matches SCOTT.EMP.ID but not SCOTT.EMPLOYEE.ID.
		String fullColName= concat(schema, table + ".").toUpperCase().replace("\"", "");
		Boolean cashed = validMapCash.get(fullColName);
		if (cashed == null) {
			cashed = new Boolean(false);
			for(String existingFullName:columns){
				if (existingFullName.toUpperCase().replace("\"", "").startsWith(fullColName))
					cashed = true;
			}
			validMapCash.put(fullColName, cashed);
		}
		return cashed;
	}

	public boolean isValid(String schema) {
		// Only checks the schema name: valid if any known column starts with it
		if (columns == null) return false;

		// A quoted schema loses its quotes and keeps its case, while an unquoted one is
		// uppercased. Stored names get the same treatment and then a prefix test is applied.
		String fullColName= schema.contains("\"")?schema.replace("\"",""):schema.toUpperCase();

		Boolean cashed = validMapCash.get(fullColName);
		if (cashed == null) {
			cashed = new Boolean(false);
			for(String efn:columns){
				efn= efn.startsWith("\"")?efn.replace("\"",""):efn.toUpperCase();
				if (efn.startsWith(fullColName))
					cashed = true;
			}
			validMapCash.put(fullColName, cashed);
		}
		return cashed;
	}

	/*
		Returns the table name as returned from the Database, or null if not found.
	 */
	public String getValidTableName(String schema, String table) {
		if (columns == null){
			return null;
		}

		String fullColName = concat(schema, table + ".").toUpperCase().replace("\"", "");
		Boolean exists = validMapCash.get(fullColName);
		// A cached false from the table check returns null without scanning; a missing or true
		// entry goes on to the name cache.
		if (exists==null || exists){
			String cached = TableQueryNameToRealNameMapCash.get(fullColName);
			if (cached == null) {
				// The last matching column decides the result, and its middle part is kept; for
				// example, SCOTT.Emp.ID gives Emp.
				for (String existingFullName : columns) {
					if (existingFullName.toUpperCase().replace("\"", "").startsWith(fullColName)) {
						int loc = existingFullName.indexOf(".");
						existingFullName = existingFullName.substring(loc + 1);
						loc = existingFullName.indexOf(".");
						cached = existingFullName.substring(0, loc);
					}
				}
				if (cached != null && cached.isEmpty()) cached = "";
				TableQueryNameToRealNameMapCash.put(fullColName, cached);
			}
			// An empty cached name is returned to callers as null.
			if (cached != null && cached.isEmpty()) cached = null;
			return cached;
		}else{
			return null;
		}
	}


	private String concat(String schema, String table, String col) {
		return schema.toUpperCase()+'.'+table+'.'+col;
	}

	private String concat(String schema, String table) {
		return schema.toUpperCase()+'.'+table;
	}

	/**
	 * Lists the cached full names numbered from 1, one per line.
	 */
	public String toSting() {
		StringBuilder sb = new StringBuilder();
		int n=0;
		for(String existingFullName:columns){
			sb.append(++n+" ");  sb.append(existingFullName);sb.append("\n");
		}
		return sb.toString();
	}

	public int getColumnCount() {
		if (columns==null) return 0;
		return columns.size();
	}
	
}
