/*
 * Collects, for one schema name, the tables and columns that parsed SQL queries reference, along
 * with the queries that touched them. addQueryIfNeeded matches each table reference in a query
 * against this schema's name, creates or updates Table objects through addTableIfNeeded, and
 * records the query. lastQueryStartId marks where the current batch of queries began, so that
 * items created since then can be told apart. An optional DBInfo, set through setdbInfo, filters
 * table and column names. Views and suggested fact tables are read from a JDBC Connection.
 */
package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

public class Schema {
	private static final boolean generateDebugData = PropEnv.getPropEnv("generateDebugData", false);
	private String name;
    private String validName;
	ArrayList<Table> factTables = new ArrayList<Table>();
	/**
	 * table of the schema
	 */
	ArrayList<Table> tables = new ArrayList<Table>();
	/**
	 * list of queries that affected this schema (either by creating or updating
	 * a table)
	 */
	ArrayList<ParseSql> query = new ArrayList<ParseSql>();
	/**
	 * Index into query at which the current batch starts. Table copies it when created, and
	 * SchemaToDot draws tables and columns whose stamp is at least this value in red.
	 */
	int lastQueryStartId = 0;
	public DBInfo dbInfo;

	public Schema(String name) {
		// dbInfo is always null at this point because no field initializer sets it, so the name is
		// always taken here; without dbInfo, tables are added unchecked until setdbInfo is called.
		if (dbInfo == null || dbInfo.isValid(name))
		{
			this.name = name;
			if (name != null)
				validName = name.contains("\"") ? name.replace("\"", "") : name.toUpperCase();
		}
	}

	public Schema(String name, ParseSql sql) {
		this(name);
		if (dbInfo == null || dbInfo.isValid(name))
			addQueryIfNeeded(sql, false, new HashMap<String,ParseSql>());
	}
	
	public Schema(String name, String sql) {
		   this(name , new ParseSql(sql, name));
		 
	  }
	
	/**
	 * When startQuery is true, the current query count becomes the new batch start. The query is
	 * recorded once if any of its table references resolves to this schema, either through its own
	 * prefix or through the query's default schema. The result is false after a match and
	 * otherwise echoes startQuery, so a caller can keep passing true until some schema accepts the
	 * query.
	 */
	public boolean addQueryIfNeeded(ParseSql sql, boolean startQuery, HashMap<String,ParseSql> ql) {
		boolean match = false;
		if (startQuery)
			lastQueryStartId = query.size();
		ParseSql vt = null;
		for (String field : sql.getTable()) {
			if (field == null)
				continue;

			if (MiscUtil.oracleEqual(getSchemaName(field , sql.getDefaultSchema()), name)) {
				match = true;
				// Passing null skips the default branch of getTableName, so the name always comes
				// from MiscUtil.getSecondNameFromField.
				String tableName = getTableName(field , null);
				Table t= addTableIfNeeded(tableName, sql);
				// Look up the virtual table when no real table was found
				if(t == null)
					vt = this.oracleEquelVirtualTable(getSchemaName(field , sql.getDefaultSchema()), tableName,ql);
			}
		}
		if (match) {
			query.add(sql);
			startQuery = false;
		}
		return startQuery;
	}

	private ParseSql  oracleEquelVirtualTable(String schemaName, String tableName, HashMap<String,ParseSql> ql) {
		return ql.get(tableName);
	}
	public Table addTableIfNeeded(String name, ParseSql sql) {
      	// A non-empty name from dbInfo replaces the given one, so the lookup and any new table use
      	// the database's spelling.
      	String validName = dbInfo == null ? null : dbInfo.getValidTableName(this.name,name);
      	 if( validName != null && !validName.isEmpty() )
      		 name = validName;
      	 	
		Table table = getTable(name);
		// A missing table is created only when there is no dbInfo or dbInfo accepts the unquoted
		// schema and table names. Otherwise null is returned, and addQueryIfNeeded then looks for
		// a virtual table instead.
		if (table == null && (dbInfo == null || dbInfo.isValid(this.name.replace("\"" , ""), name.replace("\"" , "")))) {
			table = new Table(name, this, sql);
			tables.add(table);
		} else if(table == null) {
			AnalysisLogger.logDebug("Skipped " + name);
		} else {
			table.updateTable(name, this, sql);
		}
		return table;
	}

	public Table getTable(String name) {
		for (Table table : tables) {
			if (table != null && MiscUtil.oracleEqual(table.getName(), name)) {
				return table;
			}
		}
		return null;
	}

	private String getSchemaName(String field , String defaultName) {
		StringBuilder f = new StringBuilder(field);
		if (MiscUtil.indexOf(0, f, ".") < 0)
			return defaultName;
		return MiscUtil.getFirstNameFromField(field);
	}
	private String getTableName(String field, String defaultName) {
		StringBuilder f = new StringBuilder(field);
		if (MiscUtil.indexOf(0, f, ".") < 0 && defaultName != null)
			return defaultName;
		return MiscUtil.getSecondNameFromField(field);
	}
	
	public String getName() {
		return name;
	}
    public String getValidName() {
		return validName;
	}
	public String getCleanName() {
		return  SQLOperations.removeDoubleQuoteForPrepareStatement(name);
	}
	public ArrayList<Table> getTables() {
		return tables;
	}

	public ArrayList<ParseSql> getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// Queries are included only when the generateDebugData property is true.
		return "\nSchema [name=" + name + ", table=" + tables + (generateDebugData ? ",\n query=" + query : "") + "]\n";
	}

	public void setdbInfo(DBInfo dbInfo) {
		this.dbInfo = dbInfo;
	}

	public void addViews( Connection conn )  {
		ArrayList<String[]> viewAndSqls = null;
		try {
			// On any failure the error is logged and tables stays unchanged. Each returned pair is
			// the view name followed by its SQL text, and views are appended without checking for
			// an existing table of the same name.
			viewAndSqls = SQLOperations.getViewsOfSchema(conn , SQLOperations.removeDoubleQuoteForPrepareStatement(this.name));
		} catch (Exception e) {
			AnalysisLogger.logError("ERROR while fetching views: "+e.getMessage());
			return;
		}
		for( String[] viewAndSql : viewAndSqls)
		{
			Table view = new Table(viewAndSql[0] , this);
			view.setViewSql(viewAndSql[1]);
			tables.add(view);
		}		
	}

	public void setTables(ArrayList<Table> tables) {
		this.tables = tables;
	}

	public ArrayList<Table> getSuggestedFact(Connection conn) {
		ArrayList<Table> facts = new ArrayList<Table>();

		for (Table table : tables)
			if (table.isAggregate())
				facts.add(table);

		
		// Only the first position is reordered: the aggregate table with the largest rows times
		// columns moves to the front. For example, 1000 rows by 5 columns (5000) loses to 200 rows
		// by 40 columns (8000). A table whose counts fail to load is skipped. Because top starts
		// at 0 and best at the first entry, the order stays as found when every lookup fails or
		// every product is zero.
		if (facts.size() > 1) {
			// if there is more than one, move the largest one (rows * columns)
			// to the start of the list
			long top = 0;
			Table best = facts.get(0);
			for (Table table : facts) {
				try {
					String tableName = table.getSchema().getName()+"."+table.getName();
					long rc = SQLOperations.getRowCount(conn, tableName);
					int cc = SQLOperations.getTableColumnsCount(conn,tableName );
					if (top < rc * cc) {
						top = rc * cc;
						best = table;
					}
				} catch (Exception e) {
				}
			}
			facts.remove(best);
			facts.add(0, best);
		}

		
		return facts;
	}

	public void fillSuggestedFact(Connection conn) {
		factTables = getSuggestedFact(conn);
	}

	public ArrayList<Table> getFactTables() {
		return factTables;
	}

	public void setFactTables(ArrayList<Table> factTables) {
		this.factTables = factTables;
	}
	
	
	
	/**
	 * Names are compared case-insensitively, and only the first match is removed. The break leaves
	 * the loop right after the removal, before the list iterator advances again.
	 */
	public void removeTable(String tableNameToBeRemoved) {
		for (Table table : tables)
			if (table.getName().toLowerCase().equals(tableNameToBeRemoved.toLowerCase())) {
				tables.remove(table);
				break;
			}
		
	}

}
