package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Runs a script of SQL statements and PL/SQL blocks, as a command line SQL client would: a
 * statement ends with {@code ;} at the end of a line, a PL/SQL block with a line holding only
 * {@code /}. The result is the text such a client prints, one line per statement.
 */
public final class SQLScripts {

	private SQLScripts() {
	}

	public static String execute(final Connection connection, final String script) throws IOException {
		final List<String> output = new ArrayList<String>();
		for (final String[] statement : statements(script)) {
			final boolean plsql = statement[1] != null;
			try (Statement stmt = connection.createStatement()) {
				stmt.execute(statement[0]);
				output.add(plsql ? "PL/SQL procedure successfully completed." : done(stmt, statement[0]));
			} catch (final SQLException e) {
				output.add("Error: " + e.getMessage());
			}
		}
		return String.join("\n", output);
	}

	/**
	 * The statements of the script, each with a marker (non null) if it is a PL/SQL block.
	 */
	private static List<String[]> statements(final String script) throws IOException {
		final List<String[]> statements = new ArrayList<String[]>();
		final StringBuilder current = new StringBuilder();
		boolean plsql = false;
		final BufferedReader lines = new BufferedReader(new StringReader(script));
		for (String line = lines.readLine(); line != null; line = lines.readLine()) {
			final String trimmed = line.trim();
			if (current.length() == 0) {
				if (trimmed.isEmpty() || trimmed.startsWith("--")) {
					continue;
				}
				plsql = PLSQL.matcher(trimmed).lookingAt();
			}
			if (plsql) {
				if (trimmed.equals("/")) {
					statements.add(new String[] { current.toString().trim(), "plsql" });
					current.setLength(0);
				} else {
					current.append(line).append('\n');
				}
			} else if (trimmed.endsWith(";")) {
				current.append(line, 0, line.lastIndexOf(';'));
				statements.add(new String[] { current.toString().trim(), null });
				current.setLength(0);
			} else if (trimmed.equals("/")) {
				statements.add(new String[] { current.toString().trim(), null });
				current.setLength(0);
			} else {
				current.append(line).append('\n');
			}
		}
		if (current.toString().trim().length() > 0) {
			statements.add(new String[] { current.toString().trim(), plsql ? "plsql" : null });
		}
		return statements;
	}

	private static String done(final Statement stmt, final String sql) throws SQLException {
		final String verb = sql.split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
		final int count = stmt.getUpdateCount();
		switch (verb) {
		case "INSERT":
			return count + (count == 1 ? " row inserted." : " rows inserted.");
		case "UPDATE":
			return count + (count == 1 ? " row updated." : " rows updated.");
		case "DELETE":
			return count + (count == 1 ? " row deleted." : " rows deleted.");
		case "COMMIT":
			return "Commit complete.";
		case "ROLLBACK":
			return "Rollback complete.";
		default:
			return verb.charAt(0) + verb.substring(1).toLowerCase(Locale.ROOT) + " succeeded.";
		}
	}

	private static final Pattern PLSQL = Pattern.compile(
			"(?i)(begin|declare|create\\s+(or\\s+replace\\s+)?(procedure|function|package|trigger|type))\\b");
}
