package oracle.schema.analysis.queryanalysis;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.util.PropEnv;

public class SchemaToDot {
	private static final String trtdbgcolor = "  <tr><td bgcolor=\"";
	private static final String prefix = "digraph {\n" + //
			"    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n" + //
			"    node [shape=plain]\n" + //
			"    rankdir=LR;\n";
	/**
	 * Maps the far column of each drawn join edge to the column it was drawn from. Because each
	 * key holds one value, a column joined from several columns remembers only the last one.
	 */
	private static HashMap<Column, Column> joins = new HashMap<Column, Column>();
	private static boolean dotSchemaCluster = PropEnv.getPropEnv("dotSchemaCluster", true);
	private static boolean dotPerSchema = PropEnv.getPropEnv("dotPerSchema", true);
	private static String user = System.getenv("USER");
	/**
	 * Only the directory part is used: toUserFile keeps everything up to the last slash, so
	 * GRAPHVIZ_HOME set to /tmp/gv yields files such as /tmp/gv/HR.dot.
	 */
	private static final String gFileName = PropEnv.getPropEnv("GRAPHVIZ_HOME",
			"/scratch/"+ user + "/GraphvizOnline") + "/g";
	private static final boolean generateDotData = PropEnv.getPropEnv("generateDotData", true);

	public static String toDot(HashMap<String, Schema> qs) {
		String dot = prefix;
		for (Map.Entry<String, Schema> entry : qs.entrySet()) {
			Schema schema = entry.getValue();
			String sDot = toDot(schema);
			dot += sDot;
		}
		dot += toNiceDot(qs);
		dot += "}\n";
		if (generateDotData)
			toUserFile("g", dot);
		return dot;
	}

	/**
	 * Builds structure that is invisible and only shapes the layout. It creates a chain of 2n
	 * numbered nodes (for two schemas, 000 -> 001 -> 002 -> 003). For the k-th schema in HashMap
	 * iteration order, it adds edges from node 2k to that schema's aggregate tables and from node
	 * 2k+1 to its other tables. This lets Graphviz rank, left to right, each schema's aggregate
	 * tables before its remaining tables.
	 */
	private static String toNiceDot(HashMap<String, Schema> qs) {
		String dot = " {\n";
		String niceDot = "";
		for (int i = 0; i < qs.size() * 2; i++)
			dot += String.format("  %03d [style=invis]\n", i);
		dot += "  ";
		for (int i = 0; i < qs.size() * 2 - 1; i++)
			dot += String.format("%03d -> ", i);
		dot += String.format("%03d [style=invis]\n", qs.size() * 2 - 1);
		ArrayList<String> aList = new ArrayList<String>();
		ArrayList<String> lList = new ArrayList<String>();
		int i = 0;
		for (Map.Entry<String, Schema> entry : qs.entrySet()) {
			Schema schema = entry.getValue();
			for (String name : getAggregateTableList(schema)) {
				aList.add(name);
				dot += String.format("  %03d -> %s [style=invis]\n", (i), name);
			}
			// lList still holds the previous schema's non-aggregate tables, and each of them gets
			// an invisible edge to every table of this schema. It is empty for the first schema.
			if (!lList.isEmpty()) {
				for (String lName : lList) {
					for (Table t : schema.getTables()) {
						String aName = t.getName().replace("$", "");
						dot += String.format("  %s -> %s [style=invis]\n", lName, aName);
					}
				}
				lList.clear();
			}
			for (String name : getLinkedTableList(schema)) {
				lList.add(name);
				dot += String.format("  %03d -> %s [style=invis]\n", (i + 1), name);
			}
			// Each schema consumes two chain nodes, i and i+1.
			i = i + 2;
			aList.clear();
		}
		dot = dot + " }\n";
		return dot;
	}

	private static ArrayList<String> getLinkedTableList(Schema schema) {
		ArrayList<String> list = new ArrayList<String>();
		for (Table t : schema.getTables())
			if (!t.isAggregate())
				list.add(t.getName().replace("$", ""));
		return list;
	}

	private static ArrayList<String> getAggregateTableList(Schema schema) {
		ArrayList<String> list = new ArrayList<String>();
		for (Table t : schema.getTables())
			if (t.isAggregate())
				list.add(t.getName().replace("$", ""));
		return list;
	}

	public static String toDot(Schema s) {
		// Both hr and a quoted "hr" become HR, which serves as the cluster id, the queries node
		// prefix and the file name.
		String schemaName = s.getName().replace("\"", "").toUpperCase();
		String dot = "";
		if (dotSchemaCluster)
			dot += "  subgraph cluster_" + schemaName + " { label = \"" + schemaName + "\" ";
		for (Table table : s.getTables()) {
			dot += toDot(table);
		}
		dot += schemaName + "Queries" + toDot(s.query);

		if (dotSchemaCluster)
			dot += "}\n";

		// The per-schema file gets its own prefix and closing brace so that it forms a complete
		// digraph, while the returned text stays embeddable in the combined graph.
		if (generateDotData && dotPerSchema)
			toUserFile(schemaName, prefix + dot + "}\n");
		return dot;
	}

	/**
	 * The label starts with the query count, followed by each query's text split into rows of
	 * about 100 characters. A row is extended to the next space when that space lies 1 to 19
	 * characters beyond the cut; for example, with a space 5 characters after position 100, the
	 * first row covers characters 0 to 104. Separator rows go between queries and the last query
	 * is red. Only the last 15 rows, separators included, are kept, so the oldest text drops out
	 * first.
	 */
	private static String toDot(ArrayList<ParseSql> query) {
		int wrapSize = 100;
		boolean first = true;
		String dot = "[label=<\n" + //
				"<table border=\"0\" cellborder=\"0\" cellspacing=\"0\">\n" + //
				"  <tr><td align=\"left\"><i>" + query.size() + " Queries</i></td></tr>";
		if (query != null && !query.isEmpty()) {
			ArrayList<String> wrap = new ArrayList<String>();
			for (int j = 0; j < query.size(); j++) {
				ParseSql s = query.get(j);
				if (!first)
					wrap.add("<tr><td align=\"left\">-----------------</td></tr>\n");
				first = false;
				String sql = s.q.toString();
				String color = "<font color=\"black\">";
				if (j == query.size() - 1)
					color = "<font color=\"red\">";
				for (int lastBreak = 0; lastBreak < sql.length();) {
					int endBreak = Integer.min(sql.length(), lastBreak + wrapSize);
					int ind = sql.substring(endBreak).indexOf(" ");
					if (ind > 0 && ind < 20)
						endBreak = endBreak + ind;
					wrap.add(
							"<tr><td align=\"left\">" + color + escapeXml(sql.substring(lastBreak, endBreak))
									+ "</font></td></tr>\n");
					lastBreak = endBreak;
				}
			}
			for (int i = Integer.max(0, wrap.size() - 15); i < wrap.size(); i++)
				dot += wrap.get(i);

		}
		dot += "</table>>];\n";
		return dot;
	}

	public static String toDot(Table t) {
		String tableName = t.getName();

		String color = "black";
		// A table whose stamp is at or past the schema's lastQueryStartId was created by the
		// current batch and is colored red.
		if (t.generatedByQuery >= t.getSchema().lastQueryStartId)
			color = "red";

		// The node id drops '$' characters, and edges reach tables through uniqueFullDotId, which
		// builds the same id.
		String dot = t.getName().replace("$", "") + " [color=\"" + color + "\" label=<\n" + //
				"<table border=\"0\" cellborder=\"1\" cellspacing=\"0\">\n" + //
				"  <tr><td><i>" + tableName + "</i></td></tr>";
		// Columns are listed aggregates first, then join columns, then the rest. The three
		// conditions are mutually exclusive, so each column appears exactly once.
		for (Column column : t.getColumns()) {
			if (column.isAggregate())
				dot += toDot(column);
		}
		for (Column column : t.getColumns()) {
			if (!column.isAggregate() && column.isJoin())
				dot += toDot(column);
		}
		for (Column column : t.getColumns()) {
			if (!column.isAggregate() && !column.isJoin())
				dot += toDot(column);
		}
		dot += "</table>>];\n";
		// An edge is skipped when joins already maps this column to this very partner object,
		// which means it was drawn from the partner's side. Drawing A.X to B.Y stores B.Y -> A.X,
		// so B's later pass skips B.Y to A.X.
		for (Column column : t.getColumns())
			for (Column j : column.getJoinColumn())
				if (!joins.containsKey(column) || joins.get(column) != j) {
					dot += toDot(column, j);
					joins.put(j, column);
				}

		return dot;
	}

	private static String toDot(Column c, Column j) {
		// Both ends use table:port form, so the edge attaches to the column's cell rather than to
		// the whole node.
		String column1 = uniqueFullDotId(c);
		String column2 = uniqueFullDotId(j);
		StringBuilder sb = new StringBuilder();
		sb.append(column1 + "->" + column2);
		sb.append("[color=\"blue\",penwidth=\"2\" style=solid arrowhead=none]\n");
		return sb.toString();
	}

	public static String toDot(Column c) {
		String name = c.getName();
		String bgcolor = "white";
		String fgcolor = "\"black\"";
		// An aggregate column is green even if it also joins, and yellow marks join columns
		// without aggregates.
		if (c.getAggragate() != null && !c.getAggragate().isEmpty())
			bgcolor = "green";
		else if (c.getJoinColumn() != null && !c.getJoinColumn().isEmpty())
			bgcolor = "yellow";

		if (c.generatedByQuery >= c.getTable().getSchema().lastQueryStartId)
			fgcolor = "\"red\"";

		// The port must equal uniqueDotId, which uniqueFullDotId also uses, for join edges to land
		// on this cell.
		String dot = trtdbgcolor + bgcolor + "\" port=\"" + uniqueDotId(c) + "\"><font color=" + fgcolor + ">"
				+ escapeXml(name) + "</font></td></tr>\n";
		return dot;
	}

	private static String escapeXml(String s) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			default:
				// Characters above 0x7e become decimal character references; for example, é (233)
				// becomes &#233;.
				if (c > 0x7e) {
					sb.append("&#" + ((int) c) + ";");
				} else
					sb.append(c);
			}
		}

		return sb.toString();
	}

	private static String uniqueFullDotId(Column c) {
		Table t = c.getTable();
		return t.getName().replace("$", "") + ":" + uniqueDotId(c);
	}

	private static String uniqueDotId(Column c) {
		// Quotes and spaces are dropped and letters uppercased, so a quoted "Order Id" and a plain
		// order id both give the port ORDERID.
		return c.getName().replace("\"", "").replace(" ", "").toUpperCase();
	}

	public static void toUserFile(String fileName, String dot) {
		// The flag is checked here as well because this method is public and can be called
		// directly.
		if (!generateDotData)
			return;

		String fn = gFileName.substring(0, gFileName.lastIndexOf("/") + 1);
		fn = fn + fileName.replace("\"", "") + ".dot";
		try (PrintWriter out = new PrintWriter(fn)) {
			out.println(dot);
		} catch (FileNotFoundException e) {
			// These errors are ignored.
		}
	}

}
