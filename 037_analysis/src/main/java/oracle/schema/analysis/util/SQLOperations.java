package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Identifier quoting and the small dictionary and count queries that the analysis runs.
 */
public class SQLOperations {

	/**
	 * A letter first, then letters, digits, _, $ or #; dots and spaces fail.
	 */
	private static final String SIMPLE_NAME = "[A-Za-z][A-Za-z0-9_$#]*";
	private static final String QUOTED_NAME = "\"[^\"]+\"";

	/**
	 * Encloses a name in double quotes, so that it keeps its case as an Oracle identifier; a name
	 * already quoted and null come back unchanged.
	 */
	public static String addDoubleQuoteForOracle(String name) {
		// A lone double quote has length 1, so it is wrapped, giving three quotes.
		if (name == null || (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")))
			return name;
		return "\"" + name + "\"";
	}

	/**
	 * Removes the enclosing double quotes of each dotted part, giving the name as the dictionary
	 * and bind values hold it.
	 */
	public static String removeDoubleQuoteForPrepareStatement(String name) {
		if (name == null)
			return null;
		// Every double quote is removed, not only the enclosing ones; e.g. "HR"."T" becomes HR.T.
		return name.replace("\"", "");
	}

	/**
	 * Returns the name when it is a simple SQL name (a plain identifier, or a quoted one without
	 * embedded quotes), and null otherwise, so that it can be placed in SQL text safely.
	 */
	public static String sanitizeSimpleSqlName(Connection conn, String name) {
		if (name == null)
			return null;
		String trimmed = name.trim();
		// Surrounding whitespace is dropped before matching, and the trimmed form is returned.
		if (trimmed.matches(SIMPLE_NAME) || trimmed.matches(QUOTED_NAME))
			return trimmed;
		return null;
	}

	/**
	 * The views of a schema, each as {view name, view SQL}.
	 */
	public static ArrayList<String[]> getViewsOfSchema(Connection conn, String schema) throws SQLException {
		ArrayList<String[]> views = new ArrayList<String[]>();
		// The owner is bound, not concatenated, and is compared exactly as given, case included.
		try (PreparedStatement stmt = conn.prepareStatement("select VIEW_NAME, TEXT from ALL_VIEWS where OWNER = ?")) {
			stmt.setString(1, schema);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next())
					views.add(new String[] { addDoubleQuoteForOracle(rs.getString(1)), rs.getString(2) });
			}
		}
		return views;
	}

	/**
	 * Number of rows of a table given as schema.table (each part a simple SQL name).
	 */
	public static long getRowCount(Connection conn, String tableName) throws SQLException {
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select count(*) from " + qualifiedName(conn, tableName))) {
			// count(*) without group by always returns exactly one row.
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Number of columns of a table given as schema.table (each part a simple SQL name).
	 */
	public static int getTableColumnsCount(Connection conn, String tableName) throws SQLException {
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select * from " + qualifiedName(conn, tableName) + " where 1 = 0")) {
			return rs.getMetaData().getColumnCount();
		}
	}

	private static String qualifiedName(Connection conn, String tableName) throws SQLException {
		StringBuilder qualified = new StringBuilder();
		// Splits only on dots followed by an even number of quotes, i.e. outside quoted parts:
		// HR."A.B" gives HR and "A.B".
		for (String part : tableName.split("\\.(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			String simple = sanitizeSimpleSqlName(conn, part);
			// One bad part rejects the whole name before any SQL runs.
			if (simple == null)
				throw new SQLException("Invalid table name: " + tableName);
			if (qualified.length() > 0)
				qualified.append('.');
			qualified.append(simple);
		}
		return qualified.toString();
	}
}
