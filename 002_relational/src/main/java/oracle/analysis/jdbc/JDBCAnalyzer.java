/*
 * Turns one fact table and a list of dimension tables, read over one JDBC connection, into the
 * schema model that getSchema returns. analyze normalises the names and gathers every table's
 * columns into one shared SchemaBrowseData. It then calls findKey for each dimension, findJoins
 * once for the fact table and buildSchema last, each step reading the columns stored under those
 * normalised names. The key and join searches load table data into Bloom filters and test it
 * against the configured accuracy. getSchema returns null until analyze has finished, and each run
 * replaces the earlier model.
 */
package oracle.analysis.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.analysis.relational.PK;
import oracle.analysis.relational.SchemaBrowseData;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.DBInfo;
import oracle.schema.analysis.queryanalysis.MiscUtil;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.BloomFilterImpl;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Analyses a star schema from its data: finds the key of each dimension table (its primary key
 * constraint, else a column whose values are distinct), joins fact table columns to those keys
 * (a foreign key constraint, else a column whose values are found among the keys), and makes the
 * other numeric fact columns measures. The result is a schema model whose fact table is the one
 * holding measures; dimensions that no fact column joins are left out.
 */
public class JDBCAnalyzer {
	private static final AnalysisLogger LOG = AnalysisLogger.createLogger(JDBCAnalyzer.class);
	/**
	 * A fact column that joins no dimension gets a sum aggregate only when its model type matches
	 * one of these names exactly, so a CHAR, VARCHAR or DATE column, or a type spelled another
	 * way, stays a plain column.
	 */
	private static final List<String> NUMERIC_TYPES = Arrays.asList("NUMERIC", "DECIMAL", "INTEGER", "BIGINT",
			"SMALLINT", "TINYINT", "DOUBLE", "FLOAT", "REAL");

	private final Connection conn;
	private final String factTable;
	private final String[] dimTables;
	private final String name;
	private final JDBCAnalyzerConfig config;
	/**
	 * Set only at the end of analyze, so it is null before the first run and holds the latest
	 * model after it.
	 */
	private Schema schema;

	public JDBCAnalyzer(Connection conn, String factTable, String[] dimTables, String name, JDBCAnalyzerConfig config) {
		this.conn = conn;
		this.factTable = factTable;
		this.dimTables = dimTables;
		this.name = name;
		this.config = config;
	}

	/**
	 * With withName false, keeps only the text after the first "= ", so "tool = x" becomes "x".
	 */
	public static String getVersion(boolean withName) {
		String version = AnalysisLogger.getVersion();
		return withName ? version : version.substring(version.indexOf("= ") + 2);
	}

	public void analyze() throws SQLException {
		analyze(null, null);
	}

	/**
	 * Analyses the tables, reporting progress under the owner and key when a key is given.
	 */
	public void analyze(String owner, String progressKey) throws SQLException {
		String schemaName = conn.getSchema();
		String fact = factTable;
		if (MiscUtil.indexOf(0, fact, ".") >= 0) {
			schemaName = MiscUtil.getFirstNameFromField(fact);
			fact = MiscUtil.getSecondNameFromField(fact);
		}
		// SchemaBrowseData stores and finds columns under the exact name it is given, so both
		// names are normalised first: sales becomes SALES, and "Sales" in quotes becomes Sales.
		schemaName = dictionaryName(schemaName);
		fact = dictionaryName(fact);
		progress(owner, progressKey, "reading the columns of " + schemaName + "." + fact);
		DBInfo dbInfo = new DBInfo();
		dbInfo.load(conn, schemaName);
		SchemaBrowseData data = new SchemaBrowseData();
		// The one SchemaBrowseData collects the fact table and then each dimension, keyed by table
		// name; later steps read their arrays from it instead of querying metadata again.
		data.browse(conn, schemaName, fact);

		Map<String, PK> keys = new LinkedHashMap<String, PK>();
		for (String dimTable : dimTables) {
			String dim = dictionaryName(dimTable);
			data.browse(conn, schemaName, dim);
			// browse adds no entry for a name that matches no table or a table without columns, so
			// such a dimension is skipped with a warning rather than failing later.
			if (!data.columnNames.containsKey(dim)) {
				LOG.warn("Skipped dimension " + dim + ": no columns found");
				continue;
			}
			progress(owner, progressKey, "finding the key of " + dim);
			PK key = findKey(schemaName, dim, data);
			if (key == null)
				LOG.warn("Skipped dimension " + dim + ": no key found");
			else
				keys.put(dim, key);
		}

		progress(owner, progressKey, "joining " + fact + " to its dimensions");
		Map<String, PK> joins = findJoins(schemaName, fact, keys, data);
		schema = buildSchema(schemaName, fact, joins, data, dbInfo);
		progress(owner, progressKey, "analysis of " + name + " done: " + schema.getFactTables().size() + " fact table(s), "
				+ joins.size() + " dimension(s)");
	}

	public Schema getSchema() {
		return schema;
	}

	/** An unquoted name as the dictionary holds it (upper case); a quoted one as written. */
	private static String dictionaryName(String name) {
		return name.contains("\"") ? name.replace("\"", "") : name.toUpperCase();
	}

	private void progress(String owner, String progressKey, String step) {
		if (progressKey != null)
			LOG.info("Progress " + owner + "." + progressKey + ": " + step);
		else
			LOG.debug(step);
	}

	private PK findKey(String schemaName, String dim, SchemaBrowseData data) throws SQLException {
		String constraintKey = JDBCScans.getTablePrimaryKeys(schemaName, conn, dim);
		if (!constraintKey.isEmpty()) {
			PK key = new PK(dim, constraintKey, null, data);
			key.idByConstraint = true;
			return key;
		}
		String[] columns = data.columnNames.get(dim);
		// An empty table gives no evidence of uniqueness, so it gets no key and the dimension is
		// skipped.
		long rows = SQLOperations.getRowCount(conn, tableName(schemaName, dim));
		if (rows == 0)
			return null;
		// One filter slot per column position, sized for the row count; slot i takes column i's
		// values and slot 0 stays unused, as in SchemaBrowseData.
		BloomFilter bloom = new BloomFilterImpl(columns.length, rows);
		boolean[] hasNull = new boolean[columns.length];
		StringBuilder select = new StringBuilder();
		// The select list keeps the browse order from position 1, so result column i is columns[i]
		// and its values land in slot i.
		for (int i = 1; i < columns.length; i++)
			select.append(i > 1 ? ", " : "").append(SQLOperations.addDoubleQuoteForOracle(columns[i]));
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select " + select + " from " + tableName(schemaName, dim))) {
			while (rs.next()) {
				for (int i = 1; i < columns.length; i++) {
					String value = rs.getString(i);
					if (value == null)
						hasNull[i] = true;
					else
						bloom.add(value, i);
				}
			}
		}
		// a key column has no nulls and (within the accuracy) no repeated value
		int best = -1;
		// Example: accuracy 0.5 on 1000 rows allows up to 500 repeated values; at the default 1.0
		// the bound is 0, so only a column with no repeats qualifies, and an accuracy above 1 lets
		// none qualify. The fewest repeats wins, and on a tie the earlier column stays.
		for (int i = 1; i < columns.length; i++) {
			long repeated = bloom.getCollisions(i);
			if (!hasNull[i] && repeated <= rows * (1 - config.getAccuracy())
					&& (best < 0 || repeated < bloom.getCollisions(best)))
				best = i;
		}
		if (best < 0)
			return null;
		PK key = new PK(dim, columns[best], null, data);
		key.idByBloom = true;
		return key;
	}

	/**
	 * Fact column name to the dimension key it joins: foreign key constraints first, then, for the
	 * dimensions still unjoined, the fact column whose distinct values are most often (at least the
	 * accuracy's share) among the dimension's keys, more distinct values winning a tie.
	 */
	private Map<String, PK> findJoins(String schemaName, String fact, Map<String, PK> keys, SchemaBrowseData data)
			throws SQLException {
		Map<String, PK> joins = new LinkedHashMap<String, PK>();
		ArrayList<String> factList = new ArrayList<String>();
		factList.add(fact);
		// Each constraint string is split at its first "="; the left side's second name is the
		// fact column, and the right side's first and second names are the referenced table and
		// column.
		for (String constraint : JDBCScans.getTableConstraints(schemaName, conn, factList)) {
			int eq = MiscUtil.indexOf(0, constraint, "=");
			String factColumn = dictionaryName(MiscUtil.getSecondNameFromField(constraint.substring(0, eq)));
			String right = constraint.substring(eq + 1);
			PK key = keys.get(dictionaryName(MiscUtil.getFirstNameFromField(right)));
			// A constraint counts only when it points at a dimension that has a key here, at
			// exactly that key column, and that dimension is not joined yet, so each dimension
			// gets at most one constraint join.
			if (key != null && !joins.containsValue(key)
					&& key.PKColumnName.equals(dictionaryName(MiscUtil.getSecondNameFromField(right))))
				joins.put(factColumn, key);
		}

		List<PK> open = new ArrayList<PK>();
		for (PK key : keys.values())
			if (!joins.containsValue(key))
				open.add(key);
		String[] factColumns = data.columnNames.get(fact);
		if (open.isEmpty() || factColumns == null)
			return joins;

		// The summed row counts of the unjoined dimensions size the one shared filter; Math.max
		// keeps the size at least 1 when they are all empty.
		long keyCount = 0;
		for (PK key : open)
			keyCount += SQLOperations.getRowCount(conn, tableName(schemaName, key.PKTableName));
		BloomFilter bloom = new BloomFilterImpl(open.size() + 1, Math.max(keyCount, 1));
		for (int d = 0; d < open.size(); d++)
			for (String value : distinctValues(schemaName, open.get(d).PKTableName, open.get(d).PKColumnName))
				bloom.add(value, d + 1);

		// share[d][c] is the fraction of column c's distinct values that the filter reports among
		// dimension d's keys (dimension d uses slot d + 1); distinct[c] is kept for the tie-break.
		double[][] share = new double[open.size()][factColumns.length];
		int[] distinct = new int[factColumns.length];
		for (int c = 1; c < factColumns.length; c++) {
			if (joins.containsKey(factColumns[c]))
				continue;
			List<String> values = distinctValues(schemaName, fact, factColumns[c]);
			distinct[c] = values.size();
			for (int d = 0; d < open.size(); d++) {
				int found = 0;
				for (String value : values)
					if (bloom.mightContain(value, d + 1))
						found++;
				// Example: 200 distinct values with 190 reported present give 0.95; a column
				// holding only nulls has no values and scores 0.
				share[d][c] = values.isEmpty() ? 0 : found * 1.0 / values.size();
			}
		}
		// Dimensions choose in dimTables order and each choice goes into joins at once, so a fact
		// column taken by an earlier dimension is skipped by every later one.
		for (int d = 0; d < open.size(); d++) {
			int best = -1;
			for (int c = 1; c < factColumns.length; c++) {
				if (joins.containsKey(factColumns[c]) || share[d][c] < config.getAccuracy())
					continue;
				// A higher share wins; with equal shares the column with more distinct values
				// wins, and a full tie keeps the earlier column.
				if (best < 0 || share[d][c] > share[d][best]
						|| (share[d][c] == share[d][best] && distinct[c] > distinct[best]))
					best = c;
			}
			// best stays -1 when no column reached the accuracy; the dimension is then left out of
			// the model.
			if (best > 0) {
				joins.put(factColumns[best], open.get(d));
				open.get(d).idByBloom = true;
			}
		}
		return joins;
	}

	private List<String> distinctValues(String schemaName, String table, String column) throws SQLException {
		List<String> values = new ArrayList<String>();
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select distinct " + SQLOperations.addDoubleQuoteForOracle(column)
						+ " from " + tableName(schemaName, table))) {
			while (rs.next())
				if (rs.getString(1) != null)
					values.add(rs.getString(1));
		}
		return values;
	}

	private static String tableName(String schemaName, String table) {
		return SQLOperations.addDoubleQuoteForOracle(schemaName) + "." + SQLOperations.addDoubleQuoteForOracle(table);
	}

	private Schema buildSchema(String schemaName, String fact, Map<String, PK> joins, SchemaBrowseData data,
			DBInfo dbInfo) {
		Schema model = new Schema(schemaName);
		model.setdbInfo(dbInfo);
		Table factModel = new Table(fact, model);
		model.getTables().add(factModel);
		Map<String, Table> dimModels = new HashMap<String, Table>();
		for (PK key : joins.values()) {
			Table dimModel = new Table(key.PKTableName, model);
			String[] columns = data.columnNames.get(key.PKTableName);
			for (int i = 1; i < columns.length; i++)
				dimModel.addColumnIfNeeded(columns[i]);
			dimModels.put(key.PKTableName, dimModel);
			model.getTables().add(dimModel);
			LOG.debug("Dimension " + key);
		}
		String[] factColumns = data.columnNames.get(fact);
		for (int i = 1; factColumns != null && i < factColumns.length; i++) {
			Column column = factModel.addColumnIfNeeded(factColumns[i]);
			if (column == null)
				continue;
			PK key = joins.get(factColumns[i]);
			if (key != null) {
				// The join is recorded twice: to the dimension table's column object and to its
				// schema.table.column name.
				column.addJoinIfNeeded(dimModels.get(key.PKTableName).getColumn(key.PKColumnName));
				column.addJoinIfNeeded(schemaName + "." + key.PKTableName + "." + key.PKColumnName);
			} else if (NUMERIC_TYPES.contains(column.getType())) {
				column.addAggregateIfNeeded("sum");
			}
		}
		model.fillSuggestedFact(conn);
		return model;
	}
}
