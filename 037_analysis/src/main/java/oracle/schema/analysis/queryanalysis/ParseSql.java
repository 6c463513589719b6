/*
 * All parsing happens in the constructor: the SQL is split into tokens, and the tokens are grouped
 * into top-level clauses. FROM is read first to fill the table list and aliases, and the SELECT,
 * WHERE, GROUP BY and HAVING tokens are then resolved against them. Results collect in the list
 * fields, which the getters return as they are.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads one SELECT statement and collects what the schema analysis needs from it: the tables of
 * its FROM clause, the columns it names, its GROUP BY columns, the equality joins between columns
 * (from WHERE and ON) and the columns under SUM, COUNT, AVG, MIN and MAX. Columns are given as
 * SCHEMA.TABLE.COLUMN once their table is known (through its name or alias, or as the only table),
 * otherwise as written; tables without a schema take the default schema. Subqueries are skipped.
 */
public class ParseSql {
	StringBuilder q;
	private final String defaultSchema;
	private final ArrayList<String> table = new ArrayList<String>();
	private final ArrayList<String> column = new ArrayList<String>();
	private final ArrayList<String> groupBy = new ArrayList<String>();
	private final ArrayList<String> join = new ArrayList<String>();
	private final ArrayList<String> sum = new ArrayList<String>();
	private final ArrayList<String> count = new ArrayList<String>();
	private final ArrayList<String> average = new ArrayList<String>();
	private final ArrayList<String> min = new ArrayList<String>();
	private final ArrayList<String> max = new ArrayList<String>();
	/**
	 * Keys are derived from each table's qualified name, plus each alias written after a table,
	 * upper-cased unless quoted; the value is the qualified table, and a repeated key takes the
	 * later table.
	 */
	private final HashMap<String, String> aliases = new HashMap<String, String>();

	public ParseSql(String sql, String defaultSchema) {
		this.q = new StringBuilder(sql);
		this.defaultSchema = defaultSchema;
		List<String> tokens = tokens(sql);
		HashMap<String, List<String>> clauses = clauses(tokens);
		// FROM goes first because resolve() needs its tables: with default schema SCOTT and FROM
		// EMP alone, a later SAL in SELECT becomes SCOTT.EMP.SAL.
		readFrom(clauses.getOrDefault("FROM", new ArrayList<String>()));
		readExpressions(clauses.getOrDefault("SELECT", new ArrayList<String>()), column);
		readExpressions(clauses.getOrDefault("WHERE", new ArrayList<String>()), column);
		readExpressions(clauses.getOrDefault("GROUP", new ArrayList<String>()), groupBy);
		readExpressions(clauses.getOrDefault("HAVING", new ArrayList<String>()), column);
	}

	/** Identifiers (dotted, quoted parts kept), string literals, numbers and single symbols. */
	private static List<String> tokens(String sql) {
		ArrayList<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'') {
				// A doubled quote continues the literal, so 'it''s' is one token; an unclosed
				// literal runs to the end of the text.
				i = sql.indexOf('\'', i + 1);
				while (i >= 0 && i + 1 < sql.length() && sql.charAt(i + 1) == '\'')
					i = sql.indexOf('\'', i + 2);
				i = i < 0 ? sql.length() : i + 1;
			} else if (c == '"' || Character.isLetter(c)) {
				// Dots and the characters $, # and _ stay in the name, so E.SAL is one token; a
				// quoted part is copied up to its closing quote, spaces included.
				while (i < sql.length()) {
					char d = sql.charAt(i);
					if (d == '"') {
						int close = sql.indexOf('"', i + 1);
						i = close < 0 ? sql.length() : close + 1;
					} else if (Character.isLetterOrDigit(d) || d == '_' || d == '$' || d == '#' || d == '.') {
						i++;
					} else {
						break;
					}
				}
			} else if (Character.isDigit(c)) {
				while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
					i++;
			} else {
				i++;
			}
			tokens.add(sql.substring(start, i));
		}
		return tokens;
	}

	/** The top-level tokens of each clause, keyed by its first keyword; subqueries are dropped. */
	private static HashMap<String, List<String>> clauses(List<String> tokens) {
		HashMap<String, List<String>> clauses = new HashMap<String, List<String>>();
		List<String> current = null;
		int depth = 0;
		// Depth at which the outermost subquery opened, or -1; while it is set every token is
		// dropped.
		int subqueryDepth = -1;
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			String upper = token.toUpperCase(Locale.ROOT);
			if (token.equals("(")) {
				depth++;
				// Only a parenthesis directly followed by SELECT opens a subquery, so an IN list
				// or a function call stays in its clause.
				if (subqueryDepth < 0 && i + 1 < tokens.size() && tokens.get(i + 1).equalsIgnoreCase("SELECT"))
					subqueryDepth = depth;
			} else if (token.equals(")")) {
				if (depth == subqueryDepth) {
					subqueryDepth = -1;
					depth--;
					continue;
				}
				depth--;
			}
			if (subqueryDepth >= 0)
				continue;
			// Clause keywords count only at depth 0, so the FROM inside EXTRACT(YEAR FROM d) does
			// not start a clause.
			if (depth == 0 && (upper.equals("SELECT") || upper.equals("FROM") || upper.equals("WHERE")
					|| upper.equals("GROUP") || upper.equals("HAVING") || upper.equals("ORDER"))) {
				current = new ArrayList<String>();
				// A keyword seen twice, as in a UNION's second SELECT, appends to the existing
				// list instead of replacing it.
				clauses.putIfAbsent(upper, current);
				current = clauses.get(upper);
				if ((upper.equals("GROUP") || upper.equals("ORDER")) && i + 1 < tokens.size()
						&& tokens.get(i + 1).equalsIgnoreCase("BY"))
					i++;
				continue;
			}
			if (current != null)
				current.add(token);
		}
		return clauses;
	}

	private void readFrom(List<String> from) {
		ArrayList<String> conditions = new ArrayList<String>();
		// After a comma or JOIN the first name is the table and the next non-keyword name is its
		// alias, so FROM EMP E, DEPT D gives two tables with aliases E and D.
		boolean expectTable = true;
		boolean inCondition = false;
		String lastTable = null;
		for (String token : from) {
			String upper = token.toUpperCase(Locale.ROOT);
			if (token.equals(",") || upper.equals("JOIN")) {
				expectTable = true;
				inCondition = false;
			} else if (upper.equals("ON")) {
				// ON tokens up to the next comma or JOIN are kept and read after the loop, once
				// every table and alias is known.
				inCondition = true;
			} else if (inCondition) {
				conditions.add(token);
			} else if (isKeyword(upper) || token.equals("(") || token.equals(")")) {
				continue;
			} else if (expectTable && isName(token)) {
				lastTable = qualifiedTable(token);
				table.add(lastTable);
				aliases.put(MiscUtil.getSecondNameFromField(lastTable), lastTable);
				expectTable = false;
			} else if (lastTable != null && isName(token)) {
				aliases.put(token.contains("\"") ? token : token.toUpperCase(Locale.ROOT), lastTable);
			}
		}
		readExpressions(conditions, column);
	}

	private String qualifiedTable(String name) {
		if (MiscUtil.indexOf(0, name, ".") >= 0 || defaultSchema == null)
			return name;
		return defaultSchema + "." + name;
	}

	/**
	 * Adds the column references of an expression list to target, the ones under an aggregate to
	 * that aggregate's list too, and each column = column comparison to the joins.
	 */
	private void readExpressions(List<String> tokens, ArrayList<String> target) {
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			if (!isName(token) || isKeyword(token.toUpperCase(Locale.ROOT)))
				continue;
			// A name before ( is a function: only SUM, COUNT, AVG, MIN or MAX around a single name
			// is recorded, so SUM(SAL) counts but COUNT(*) does not; the argument is still added
			// to target when the loop reaches it.
			if (i + 1 < tokens.size() && tokens.get(i + 1).equals("(")) {
				ArrayList<String> aggregate = aggregateList(token.toUpperCase(Locale.ROOT));
				if (aggregate != null && i + 3 < tokens.size() && isName(tokens.get(i + 2))
						&& tokens.get(i + 3).equals(")"))
					addOnce(aggregate, resolve(tokens.get(i + 2)));
				continue;
			}
			// Names after AS, after ) or after another non-keyword name are aliases, so in SELECT
			// SAL S only SAL is kept.
			if (i > 0 && isAliasPosition(tokens, i))
				continue;
			String resolved = resolve(token);
			addOnce(target, resolved);
			// A column = column comparison is stored as a join of the resolved left=right; with
			// only table SCOTT.EMP, WHERE A = B gives SCOTT.EMP.A=SCOTT.EMP.B, while A = 1 or A =
			// F(B) gives none.
			if (i + 2 < tokens.size() && tokens.get(i + 1).equals("=") && isName(tokens.get(i + 2))
					&& !isKeyword(tokens.get(i + 2).toUpperCase(Locale.ROOT))
					&& (i + 3 >= tokens.size() || !tokens.get(i + 3).equals("(")))
				addOnce(join, resolved + "=" + resolve(tokens.get(i + 2)));
		}
	}

	/** A name right after AS, or right after a closing parenthesis or another name, is an alias. */
	private static boolean isAliasPosition(List<String> tokens, int i) {
		String before = tokens.get(i - 1);
		return before.equalsIgnoreCase("AS") || before.equals(")")
				|| (isName(before) && !isKeyword(before.toUpperCase(Locale.ROOT)));
	}

	private ArrayList<String> aggregateList(String function) {
		switch (function) {
		case "SUM":
			return sum;
		case "COUNT":
			return count;
		case "AVG":
			return average;
		case "MIN":
			return min;
		case "MAX":
			return max;
		default:
			return null;
		}
	}

	private String resolve(String field) {
		// A bare name gets the table only when FROM had exactly one; with two dots the name is
		// already complete; with one, the qualifier is looked up in aliases, and an unknown
		// qualifier leaves the name as written.
		int dot = MiscUtil.indexOf(0, field, ".");
		if (dot < 0)
			return table.size() == 1 ? table.get(0) + "." + field : field;
		if (MiscUtil.indexOf(dot + 1, field, ".") >= 0)
			return field;
		String qualifier = MiscUtil.getFirstNameFromField(field);
		String tableName = aliases.get(qualifier);
		return tableName == null ? field : tableName + "." + field.substring(dot + 1);
	}

	private static boolean isName(String token) {
		char c = token.charAt(0);
		return c == '"' || Character.isLetter(c);
	}

	private static boolean isKeyword(String upper) {
		switch (upper) {
		case "AS": case "AND": case "OR": case "NOT": case "NULL": case "IS": case "IN": case "LIKE":
		case "BETWEEN": case "DISTINCT": case "ALL": case "CASE": case "WHEN": case "THEN": case "ELSE":
		case "END": case "INNER": case "LEFT": case "RIGHT": case "FULL": case "OUTER": case "CROSS":
		case "NATURAL": case "EXISTS": case "ASC": case "DESC": case "BY":
			return true;
		default:
			return false;
		}
	}

	private static void addOnce(ArrayList<String> list, String value) {
		if (!list.contains(value))
			list.add(value);
	}

	public String getDefaultSchema() {
		return defaultSchema;
	}

	public ArrayList<String> getTable() {
		return table;
	}

	public ArrayList<String> getColumn() {
		return column;
	}

	public ArrayList<String> getGroupBy() {
		return groupBy;
	}

	public ArrayList<String> getJoin() {
		return join;
	}

	public ArrayList<String> getSum() {
		return sum;
	}

	public ArrayList<String> getCount() {
		return count;
	}

	public ArrayList<String> getAverage() {
		return average;
	}

	public ArrayList<String> getMin() {
		return min;
	}

	public ArrayList<String> getMax() {
		return max;
	}
}
