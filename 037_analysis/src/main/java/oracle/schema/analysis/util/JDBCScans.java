/*
 * Reads table and constraint information from JDBC database metadata and from the ALL_TAB_COLUMNS
 * and ALL_OBJECTS dictionary views. Table lookups return names passed through
 * SQLOperations.addDoubleQuoteForOracle and drop objects with fewer than two columns. The key
 * lookups return the first primary-key column of a table and each imported foreign key as a text
 * rule. Overloads taking a Connection fetch its DatabaseMetaData, and those without a schema use
 * the connection's current schema, before delegating to the schema-and-metadata form.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;

public class JDBCScans {

	public static ArrayList<String> getTableByPattern(Connection conn, String schema, String pattern) throws SQLException
	{
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return getTableByPattern(schema, dbMetaData, pattern);
	}
	
	public static ArrayList<String> getTableByPattern(Connection conn, String pattern) throws SQLException
	{
		DatabaseMetaData dbMetaData = conn.getMetaData();
		String schema = conn.getSchema();
		return getTableByPattern(schema, dbMetaData, pattern);
	}

	/**
	 * The schema comes from the connection behind the metadata object.
	 */
	public static ArrayList<String> getTableByPattern(DatabaseMetaData dbMetaData, String pattern) throws SQLException
	{
		String schema = dbMetaData.getConnection().getSchema();
		return getTableByPattern(schema, dbMetaData,pattern);
	}

	/**
	 * A pattern starting or ending with a double quote is treated as one exact name and checked
	 * through getColumns. Any other pattern goes into a LIKE on the dictionary views. Both paths
	 * return an empty list when nothing qualifies.
	 */
	public static ArrayList<String> getTableByPattern(String schema, DatabaseMetaData dbMetaData, String pattern) throws SQLException
	{

		// A null pattern becomes %, which in LIKE matches every name in the schema.
		if (pattern==null) pattern = "%";

		ArrayList<String> list = new ArrayList<String>();
		if (pattern.startsWith("\"") || pattern.endsWith("\""))
		{
			//if the pattern is a table name in double quotes 
			if (!pattern.isEmpty())
			{
				// If sanitizeSimpleSqlName returns null or an empty string, nothing is added and
				// the list comes back empty.
				pattern = SQLOperations.sanitizeSimpleSqlName(dbMetaData.getConnection(),SQLOperations.addDoubleQuoteForOracle(pattern));
				if (pattern!=null && !pattern.isEmpty())
				{
					
					// The name passed through removeDoubleQuoteForPrepareStatement is used as the
					// table-name pattern for getColumns, and a null column pattern asks for every
					// column.
					ResultSet crs =dbMetaData.getColumns(null, schema, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null);
					try (crs)
					{
						// keep only tables with at least two columns
						if (crs.next() && crs.next())
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						else							
							AnalysisLogger.log("Removed table "+pattern+", has less then 2 columns");
					}
			}
			}
		}
		else
		{
			// tables and views of the schema matching the pattern that have more than one column
			String q = "select TABLE_NAME from  ALL_TAB_COLUMNS" +
					" ,ALL_OBJECTS " +
					" where ALL_OBJECTS.OWNER=? and ALL_TAB_COLUMNS.OWNER=?" +
					" and TABLE_NAME=OBJECT_NAME and " +
					" (OBJECT_TYPE = 'VIEW' or OBJECT_TYPE = 'TABLE') and TABLE_NAME like ?" +
					" group by TABLE_NAME having count(*)>1";
			
			// The statement and its result set are opened in try-with-resources, so both close
			// even when the query throws.
			try (PreparedStatement preparedStatement = dbMetaData.getConnection().prepareStatement(q, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY))
			{
				// The owner is bound twice because both views are filtered on OWNER, and
				// placeholder 3 carries the LIKE pattern.
				preparedStatement.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(2, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(3, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern));
				try (ResultSet rs = preparedStatement.executeQuery())
				{
					while(rs.next())
					{
						String tableName = rs.getString(1);						
						// Rows are grouped by TABLE_NAME, so each name appears once in the list.
						list.add(SQLOperations.addDoubleQuoteForOracle(tableName));	
					}
				}
			}
		}

		return list;
	}
	/**
	 * Returns the same list shape as getTableByPattern, but the unquoted branch asks getTables for
	 * type TABLE only and then issues one getColumns call per table.
	 */
	public static ArrayList<String> getTableByPatternOld(String schema, DatabaseMetaData dbMetaData, String pattern) throws SQLException
	{
		String[] types = new String[]{"TABLE"};

		if (pattern==null) pattern = "%";

		ArrayList<String> list = new ArrayList<String>();
		if (pattern.startsWith("\"") || pattern.endsWith("\""))
		{
			//if the pattern is a table name in double quotes 
			if (!pattern.isEmpty())
			{
				pattern = SQLOperations.sanitizeSimpleSqlName(dbMetaData.getConnection(),SQLOperations.addDoubleQuoteForOracle(pattern));
				if (pattern!=null && !pattern.isEmpty())
				{
					
					ResultSet crs =dbMetaData.getColumns(null, schema, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null);
					try (crs)
					{
						if (crs.next() && crs.next())
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						else							
							AnalysisLogger.log("Removed table "+pattern+", has less then 2 columns");
					}
			}
			}
		}
		else
		{
			ResultSet rs = dbMetaData.getTables(null, schema, pattern, types);
			try (rs)
			{
				while(rs.next())
				{
					String tableName = rs.getString("TABLE_NAME");
					// Names containing $ or starting with SYS_ or ORA_ are skipped before any
					// column lookup.
					if(!tableName.contains("$") && !tableName.startsWith("SYS_") && !tableName.startsWith("ORA_"))
					{
						ResultSet crs =dbMetaData.getColumns(null, schema,tableName, null);
						try (crs)
						{
							// Two successful next() calls mean at least two columns. A removal is
							// logged only when the pattern contains no %.
							if (crs.next() && crs.next())
								list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
							else
								if (!pattern.contains("%"))
									AnalysisLogger.log("Removed table "+tableName+", has less then 2 columns");
						}
					}						
				}
			}		
		}

		return list;
	}
	/**
	 * Performs the same lookup as the metadata overload, using the connection's metadata.
	 */
	public static String getTablePrimaryKeys(String schema, Connection conn, String tableName) throws SQLException{
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return getTablePrimaryKeys(schema, dbMetaData, tableName);
	}
	
	/**
	 * Only the first row of getPrimaryKeys is read, so a composite key yields one column name, and
	 * a table without a primary key yields the empty string.
	 */
	public static String getTablePrimaryKeys(String schema, DatabaseMetaData dbMetaData, String tableName) throws SQLException{
		String pKName = "";
		ResultSet rset =  dbMetaData.getPrimaryKeys( null, schema,tableName);
		try (rset)
		{			
			if(rset.next()){
				 pKName = rset.getString("COLUMN_NAME");					
				 AnalysisLogger.log("Constraint PK="+pKName+"."+tableName);			 
			}		
		}			
		return pKName;
	}

	public static ArrayList<String> getTableConstraints(String schema, Connection conn, ArrayList<String> tableList) throws SQLException{
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return getTableConstraints(schema, dbMetaData, tableList);
	}
	
	/**
	 * Each rule has the form table.fkColumn=pkTable.pkColumn, where table is the entry from
	 * tableList as given and the other three parts pass through addDoubleQuoteForOracle. One entry
	 * is added per imported-key row.
	 */
	public static ArrayList<String> getTableConstraints(String schema, DatabaseMetaData dbMetaData, ArrayList<String> tableList) throws SQLException{
		ArrayList<String> list = new ArrayList<String>();
		for (String name : tableList)
		{
			// Failures are caught per table: the error is logged, rules already added for that
			// table stay, and the loop moves on to the next table.
			try {
				ResultSet rset =  dbMetaData.getImportedKeys( null, schema, name);
				try (rset)
				{
					while(rset.next()){
	
						String column_name = SQLOperations.addDoubleQuoteForOracle(rset.getString("FKCOLUMN_NAME"));
						String pk_table = SQLOperations.addDoubleQuoteForOracle(rset.getString("PKTABLE_NAME"));
						String pk_column = SQLOperations.addDoubleQuoteForOracle(rset.getString("PKCOLUMN_NAME"));
						rset.getString("PKTABLE_SCHEM");
						String constraint_name = rset.getString("FK_NAME");
						AnalysisLogger.log("Constraint="+column_name+" ==> "+pk_column+"(TBL:"+pk_table+")(:"+constraint_name+")");
						list.add(name+"."+column_name+"="+pk_table+"."+pk_column);
					}
				}
			} catch(SQLException e) {
				AnalysisLogger.log("SQLException at getTableConstraints:"+e.getMessage());
			}
			catch (Exception e) {
				AnalysisLogger.log("Exception at getTableConstraints:"+e.getMessage());
			}
		}
		return list;
	}

}
