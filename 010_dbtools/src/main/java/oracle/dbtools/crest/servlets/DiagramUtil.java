/*
 * Serves the REST resources of stored modeler diagrams: listing, create, read, replace, delete,
 * and read-only operations that render one stored diagram. Each entry point first calls
 * ensureTable, then runs one prepared statement on the given connection, and commits where
 * auto-commit is off. On SQLException it logs, answers 500 with the message through fail, and
 * stops. The per-diagram operations share loadDiagram, which parses the stored BLOB back into a
 * JsonObject or answers 404. Some operations render the tables the document holds through
 * DMWUtil.getTables; metadata and mdddl instead read the current definitions through JDBC
 * DatabaseMetaData in databaseTables.
 */
package oracle.dbtools.crest.servlets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ForeignKey;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.util.GUID;

/**
 * The diagram store: diagrams of the modeler kept in the table {@code osddmw_diagrams} of the
 * connection's schema (made on first use), each a JSON document with its {@code name},
 * {@code description} and {@code objects} (tables in the form {@link DMWUtil#getTables} reads,
 * with their place {@code x}, {@code y} on the drawing), and the operations on one diagram: its
 * DDL, the metadata and DDL of its tables as the database holds them now, a report, a drawing and
 * a thumbnail page. Times are answered as ISO-8601 instants cut to whole seconds, the form
 * {@code If-Unmodified-Since} is compared in.
 */
public final class DiagramUtil {

	/**
	 * ISO_INSTANT prints UTC with a trailing Z and adds a fractional part only when it is
	 * non-zero, so callers that truncate to whole seconds get a fixed form.
	 */
	static final DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;

	/**
	 * Each name becomes a GET link to url/name in returnDiagramDetails, in this order.
	 */
	private static final String[] OPERATIONS = { "ddl", "mdddl", "metadata", "report", "diagram", "thumbnailtest" };

	private DiagramUtil() {
	}

	/**
	 * Not truncated, so the result can carry milliseconds.
	 */
	public static String getDateTimeUTC() {
		return getDateTimeUTC(System.currentTimeMillis());
	}

	/**
	 * Any millisecond fraction is printed; pass millis/1000*1000 for whole seconds, e.g. 1234567
	 * gives the same instant as 1234000.
	 */
	public static String getDateTimeUTC(long millis) {
		return formatter.format(Instant.ofEpochMilli(millis));
	}

	/**
	 * Lists every stored diagram, oldest first, with ties ordered by ID so the order is stable;
	 * the content BLOB is not read here.
	 */
	static void returnListOfDiagrams(Connection conn, HttpServletRequest request, HttpServletResponse response,
			String url, Logger log) throws IOException {
		JsonArrayBuilder items = Json.createArrayBuilder();
		try {
			ensureTable(conn);
			try (Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery(
							"select diagramID, name, description, createdOn, updatedOn from osddmw_diagrams order by createdOn, diagramID")) {
				while (rs.next()) {
					// Column 1 is diagramID, so each item links to url/<id>.
					items.add(summary(rs).add("links", Json.createArrayBuilder()
							.add(link("self", "get", url + "/" + rs.getString(1)))));
				}
			}
		} catch (SQLException e) {
			fail(response, log, "returnListOfDiagrams()", e);
			return;
		}
		// Reached only when the query succeeded, so a failure never leaves a partial list after
		// the 500 text.
		response.getWriter().print(Json.createObjectBuilder().add("items", items).build().toString());
	}

	/** Adds the diagram the body holds and answers it with status 201 and its location. */
	static void addDiagram(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log)
			throws IOException {
		JsonObject diagram = readDiagram(request, response);
		// A null result means readDiagram has already written the error response.
		if (diagram == null) {
			return;
		}
		// The key is always generated here; the body has no say in it.
		String id = new GUID().toString();
		try {
			ensureTable(conn);
			// One timestamp for both columns, so a new diagram reports createdOn equal to
			// updatedOn.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			try (PreparedStatement ps = conn.prepareStatement(
					"insert into osddmw_diagrams (diagramID, name, description, content, createdOn, updatedOn) values (?,?,?,?,?,?)")) {
				ps.setString(1, id);
				// readDiagram has checked that name is a non-empty string, so this getString
				// cannot throw.
				ps.setString(2, diagram.getString("name"));
				// A missing or non-string description yields null, stored as a NULL column.
				ps.setString(3, diagram.getString("description", null));
				// The whole body, name and description included, is stored as UTF-8 JSON; the
				// columns only serve listing and lookup.
				byte[] content = diagram.toString().getBytes(StandardCharsets.UTF_8);
				ps.setBinaryStream(4, new ByteArrayInputStream(content), content.length);
				ps.setTimestamp(5, now);
				ps.setTimestamp(6, now);
				ps.executeUpdate();
			}
			commit(conn);
		} catch (SQLException e) {
			fail(response, log, "addDiagram()", e);
			return;
		}
		String url = request.getRequestURL().toString();
		response.setStatus(HttpServletResponse.SC_CREATED);
		// Adds a slash only when missing, e.g. .../diagrams becomes .../diagrams/<id>.
		response.setHeader("Location", (url.endsWith("/") ? url : url + "/") + id);
		// Status 201 is already set and the details call does not change it on success, so the
		// body is the new diagram's details.
		returnDiagramDetails(conn, request, response, id, log);
	}

	/** The diagram with its times, its document and the links to its operations; 404 when there is none. */
	static void returnDiagramDetails(Connection conn, HttpServletRequest request, HttpServletResponse response,
			String id, Logger log) throws IOException {
		// Normalises the URL to end in /<id>, so this works both on the collection URL after a
		// POST and on the item URL: .../diagrams/ becomes .../diagrams/<id>, while
		// .../diagrams/<id> is kept.
		String url = request.getRequestURL().toString();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		if (!url.endsWith("/" + id)) {
			url = url + "/" + id;
		}
		try {
			ensureTable(conn);
			try (PreparedStatement ps = conn.prepareStatement(
					"select diagramID, name, description, createdOn, updatedOn, content from osddmw_diagrams where diagramID = ?")) {
				ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						notFound(response, id);
						return;
					}
					JsonArrayBuilder links = Json.createArrayBuilder().add(link("self", "get", url))
							.add(link("edit", "put", url)).add(link("delete", "delete", url));
					for (String operation : OPERATIONS) {
						links.add(link(operation, "get", url + "/" + operation));
					}
					// The content is parsed back into JSON so it is embedded as a structure, not
					// as a quoted string.
					JsonObjectBuilder details = summary(rs).add("content", parse(StatusLogger.blobToString(rs.getBlob(6))))
							.add("links", links);
					// Truncated to whole seconds like updatedOn in the summary, so both show the
					// same value.
					response.setHeader("Last-Modified", getDateTimeUTC(rs.getTimestamp(5).getTime() / 1000 * 1000));
					response.setContentType(DMWUtil.CT_JSON_UTF8);
					response.getWriter().print(details.build().toString());
				}
			}
		} catch (SQLException e) {
			fail(response, log, "returnDiagramDetails()", e);
		}
	}

	/** The time of the diagram's last change in milliseconds, 0 when there is no such diagram. */
	static long getUpdateTimeFromDB(Connection conn, String id, Logger log) {
		try {
			ensureTable(conn);
			try (PreparedStatement ps = conn.prepareStatement("select updatedOn from osddmw_diagrams where diagramID = ?")) {
				ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					// The full millisecond value is returned, not truncated.
					return rs.next() ? rs.getTimestamp(1).getTime() : 0;
				}
			}
		} catch (SQLException e) {
			logError(log, "getUpdateTimeFromDB()", e);
			return 0;
		}
	}

	/** Replaces the diagram with the one the body holds: 204, or 404 when there is none. */
	static void updateDiagram(Connection conn, HttpServletRequest request, HttpServletResponse response, String id,
			Logger log) throws IOException {
		JsonObject diagram = readDiagram(request, response);
		if (diagram == null) {
			return;
		}
		try {
			ensureTable(conn);
			// createdOn is not in the update, so it keeps the value from insertion.
			int updated;
			try (PreparedStatement ps = conn.prepareStatement(
					"update osddmw_diagrams set name = ?, description = ?, content = ?, updatedOn = ? where diagramID = ?")) {
				ps.setString(1, diagram.getString("name"));
				ps.setString(2, diagram.getString("description", null));
				byte[] content = diagram.toString().getBytes(StandardCharsets.UTF_8);
				ps.setBinaryStream(3, new ByteArrayInputStream(content), content.length);
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.setString(5, id);
				updated = ps.executeUpdate();
			}
			// Commits before checking the count; when no row matched, nothing was changed.
			commit(conn);
			if (updated == 0) {
				notFound(response, id);
			} else {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		} catch (SQLException e) {
			fail(response, log, "updateDiagram()", e);
		}
	}

	/**
	 * Answers 204 when a row was removed, and 404 when no row had the ID.
	 */
	static void deleteDiagram(Connection conn, HttpServletRequest request, HttpServletResponse response, String id,
			Logger log) throws IOException {
		try {
			ensureTable(conn);
			int deleted;
			try (PreparedStatement ps = conn.prepareStatement("delete from osddmw_diagrams where diagramID = ?")) {
				ps.setString(1, id);
				deleted = ps.executeUpdate();
			}
			commit(conn);
			if (deleted == 0) {
				notFound(response, id);
			} else {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		} catch (SQLException e) {
			fail(response, log, "deleteDiagram()", e);
		}
	}

	/** The DDL of the diagram's tables as the diagram draws them. */
	static void processDiagramDDLRequest(Connection conn, HttpServletRequest request, HttpServletResponse response,
			String id, Logger log) throws IOException {
		JsonObject diagram = loadDiagram(conn, response, id, log);
		if (diagram != null) {
			response.setContentType(DMWUtil.CT_TEXT);
			// Renders the stored table definitions, not the database's.
			response.getWriter().print(DMWUtil.getDDL(DMWUtil.getTables(DMWUtil.array(diagram, "objects"))));
		}
	}

	/** The DDL of the diagram's tables as the database holds them now. */
	static void processDiagram_MD_DDLRequest(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String id, Logger log) throws IOException {
		JsonObject diagram = loadDiagram(conn, response, id, log);
		if (diagram != null) {
			try {
				// Can hold fewer tables than the diagram names, since tables missing from the
				// database are skipped.
				List<Table> tables = databaseTables(conn, diagram);
				response.setContentType(DMWUtil.CT_TEXT);
				response.getWriter().print(DMWUtil.getDDL(tables));
			} catch (SQLException e) {
				fail(response, log, "processDiagram_MD_DDLRequest()", e);
			}
		}
	}

	/** The diagram's tables as the database holds them now, in the form the diagram holds tables. */
	static void processDiagramMetadataRequest(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String id, Logger log) throws IOException {
		JsonObject diagram = loadDiagram(conn, response, id, log);
		if (diagram == null) {
			return;
		}
		JsonArrayBuilder items = Json.createArrayBuilder();
		try {
			for (Table table : databaseTables(conn, diagram)) {
				JsonArrayBuilder columns = Json.createArrayBuilder();
				for (Column column : table.getElementsCollection()) {
					// JsonObjectBuilder.add rejects null values, so every optional field below is
					// added only when set.
					JsonObjectBuilder jcolumn = Json.createObjectBuilder().add("name", column.getName())
							.add("dataType", column.getDataType()).add("notNull", column.isMandatory())
							.add("primaryKey", column.isPrimaryKey());
					if (column.getLength() != null) {
						jcolumn.add("length", column.getLength());
					}
					if (column.getScale() != null) {
						jcolumn.add("scale", column.getScale());
					}
					if (column.getDefaultValue() != null) {
						jcolumn.add("defaultValue", column.getDefaultValue());
					}
					if (column.getComment() != null) {
						jcolumn.add("comment", column.getComment());
					}
					columns.add(jcolumn);
				}
				JsonArrayBuilder keys = Json.createArrayBuilder();
				for (ForeignKey key : table.getForeignKeys()) {
					// columns and referencedColumns pair up by position.
					keys.add(Json.createObjectBuilder().add("name", key.getName())
							.add("columns", Json.createArrayBuilder(key.getColumns()))
							.add("referencedTable", key.getReferencedTable())
							.add("referencedColumns", Json.createArrayBuilder(key.getReferencedColumns())));
				}
				JsonObjectBuilder item = Json.createObjectBuilder().add("objectType", "table")
						.add("schema", table.getSchema()).add("name", table.getName()).add("columns", columns)
						.add("foreignKeys", keys);
				if (table.getPrimaryKeyName() != null) {
					item.add("primaryKeyName", table.getPrimaryKeyName());
				}
				if (table.getComment() != null) {
					item.add("comment", table.getComment());
				}
				items.add(item);
			}
		} catch (SQLException e) {
			fail(response, log, "processDiagramMetadataRequest()", e);
			return;
		}
		// The list is written only after every table has been read, so a failure midway leaves
		// only the 500 text.
		response.getWriter().print(Json.createObjectBuilder().add("items", items).build().toString());
	}

	/** A report of the diagram as an HTML page: each table with its columns and relations. */
	static void processDiagramReportRequest(Connection conn, HttpServletRequest request, HttpServletResponse response,
			String id, Logger log) throws IOException {
		JsonObject diagram = loadDiagram(conn, response, id, log);
		if (diagram == null) {
			return;
		}
		// Every text taken from the diagram passes through html() first; report.css resolves
		// relative to the report's URL.
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
				.append(html(diagram.getString("name"))).append("</title><link rel=\"stylesheet\" href=\"report.css\">")
				.append("</head><body>\n<h1>").append(html(diagram.getString("name"))).append("</h1>\n<p>")
				.append(html(diagram.getString("description", ""))).append("</p>\n");
		for (Table table : DMWUtil.getTables(DMWUtil.array(diagram, "objects"))) {
			html.append("<h2>").append(html(table.getName())).append("</h2>\n<p>")
					.append(html(table.getComment() == null ? "" : table.getComment())).append("</p>\n")
					.append("<table><tr><th>Column</th><th>Data type</th><th>Not null</th><th>Primary key</th>")
					.append("<th>Default</th><th>Comment</th></tr>\n");
			for (Column column : table.getElementsCollection()) {
				// Length and scale follow the type, e.g. length 10 with scale 2 gives "NUMBER
				// (10,2)", and length 20 with no scale gives " (20)".
				html.append("<tr><td>").append(html(column.getName())).append("</td><td>")
						.append(html(column.getDataType() == null ? "" : column.getDataType()))
						.append(column.getLength() == null ? "" : " (" + column.getLength()
								+ (column.getScale() == null ? "" : "," + column.getScale()) + ")")
						.append("</td><td>").append(column.isMandatory() || column.isPrimaryKey() ? "Y" : "")
						.append("</td><td>").append(column.isPrimaryKey() ? "Y" : "").append("</td><td>")
						.append(html(column.getDefaultValue() == null ? "" : column.getDefaultValue())).append("</td><td>")
						.append(html(column.getComment() == null ? "" : column.getComment())).append("</td></tr>\n");
			}
			html.append("</table>\n");
			for (ForeignKey key : table.getForeignKeys()) {
				// One line per foreign key, e.g. "A, B → DEPT (X, Y)".
				html.append("<p class=\"relation\">").append(html(String.join(", ", key.getColumns())))
						.append(" &rarr; ").append(html(key.getReferencedTable())).append(" (")
						.append(html(String.join(", ", key.getReferencedColumns()))).append(")</p>\n");
			}
		}
		response.setContentType(DMWUtil.CT_HTML);
		response.getWriter().print(html.append("</body></html>\n"));
	}

	/**
	 * The drawing of the diagram as SVG: each table a box with its columns at its place
	 * ({@code x}, {@code y}, else in rows of four), each relation a line between the boxes.
	 */
	static void processDiagramDiagramRequest(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String id, Logger log) throws IOException {
		JsonObject diagram = loadDiagram(conn, response, id, log);
		if (diagram == null) {
			return;
		}
		JsonArray objects = DMWUtil.array(diagram, "objects");
		// The loop below pairs table i with object i to read its position.
		List<Table> tables = DMWUtil.getTables(objects);
		Map<String, int[]> boxes = new LinkedHashMap<>();
		int width = 0;
		int height = 0;
		for (int i = 0; i < tables.size(); i++) {
			JsonObject object = objects.getJsonObject(i);
			// Without x and y, tables sit in rows of four, 240 apart across and 260 apart down: i
			// = 5 gives x = 260, y = 280.
			int x = object.getInt("x", 20 + (i % 4) * 240);
			int y = object.getInt("y", 20 + (i / 4) * 260);
			// A 30-unit header plus 18 per column: 3 columns give a height of 84.
			int h = 30 + 18 * tables.get(i).getElementsCollection().size();
			// Keyed by upper-cased name so foreign key references match whatever their case; two
			// tables whose names differ only in case share one key, and the later box wins. Each
			// box is {x, y, width, height}.
			boxes.put(tables.get(i).getName().toUpperCase(Locale.ROOT), new int[] { x, y, 200, h });
			// Canvas extends 20 past the farthest box edge (x + 200 + 20) and 20 below the lowest
			// one.
			width = Math.max(width, x + 220);
			height = Math.max(height, y + h + 20);
		}
		StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width)
				.append("\" height=\"").append(height).append("\" viewBox=\"0 0 ").append(width).append(' ')
				.append(height).append("\" font-family=\"sans-serif\" font-size=\"12\">\n");
		// Lines are drawn before the boxes, so the white-filled boxes cover their ends and each
		// line looks like it joins the edges.
		for (Table table : tables) {
			int[] from = boxes.get(table.getName().toUpperCase(Locale.ROOT));
			for (ForeignKey key : table.getForeignKeys()) {
				int[] to = boxes.get(key.getReferencedTable().toUpperCase(Locale.ROOT));
				// References to tables outside the diagram draw nothing.
				if (to != null) {
					// Joins box centres: a box {20, 20, 200, 84} has its centre at (120, 62).
					svg.append("<line x1=\"").append(from[0] + from[2] / 2).append("\" y1=\"").append(from[1] + from[3] / 2)
							.append("\" x2=\"").append(to[0] + to[2] / 2).append("\" y2=\"").append(to[1] + to[3] / 2)
							.append("\" stroke=\"#555\"/>\n");
				}
			}
		}
		for (Table table : tables) {
			int[] box = boxes.get(table.getName().toUpperCase(Locale.ROOT));
			svg.append("<g><rect x=\"").append(box[0]).append("\" y=\"").append(box[1]).append("\" width=\"")
					.append(box[2]).append("\" height=\"").append(box[3])
					.append("\" fill=\"#fff\" stroke=\"#333\"/>\n<text x=\"").append(box[0] + 6).append("\" y=\"")
					.append(box[1] + 18).append("\" font-weight=\"bold\">").append(html(table.getName())).append("</text>\n");
			int line = 0;
			for (Column column : table.getElementsCollection()) {
				// The title sits 18 below the box top and the columns start at 38, 18 apart; P
				// marks a primary key column and * a mandatory one.
				svg.append("<text x=\"").append(box[0] + 6).append("\" y=\"").append(box[1] + 38 + 18 * line++)
						.append("\">").append(column.isPrimaryKey() ? "P " : column.isMandatory() ? "* " : "  ")
						.append(html(column.getName())).append(' ')
						.append(html(column.getDataType() == null ? "" : column.getDataType())).append("</text>\n");
			}
			svg.append("</g>\n");
		}
		response.setContentType(DMWUtil.CT_SVG);
		response.getWriter().print(svg.append("</svg>\n"));
	}

	/** A page that shows the diagram's drawing as a thumbnail. */
	static void processDiagramThumbnailTestRequest(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String id, Logger log) throws IOException {
		JsonObject diagram = loadDiagram(conn, response, id, log);
		if (diagram != null) {
			response.setContentType(DMWUtil.CT_HTML);
			// The relative src "diagram" resolves against .../<id>/thumbnailtest to
			// .../<id>/diagram, the SVG operation, scaled to 240 wide.
			response.getWriter().print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>"
					+ html(diagram.getString("name")) + "</title></head><body>\n<img src=\"diagram\" width=\"240\" alt=\""
					+ html(diagram.getString("name")) + "\">\n</body></html>\n");
		}
	}

	/**
	 * The tables the diagram names, as the connection's database holds them now (the ones it does
	 * not hold are left out): columns, primary key, foreign keys and comments.
	 */
	private static List<Table> databaseTables(Connection conn, JsonObject diagram) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		// Used by pattern() so names reach the pattern arguments of getTables and getColumns
		// literally.
		String escape = meta.getSearchStringEscape();
		List<Table> tables = new ArrayList<>();
		for (JsonObject object : DMWUtil.array(diagram, "objects").getValuesAs(JsonObject.class)) {
			// An object without a schema is looked up in the connection's current schema.
			String schema = object.getString("schema", conn.getSchema());
			String name = object.getString("name");
			// Tries the exact name first, then the upper-cased one; the first match wins, so a
			// table is added at most once per object.
			for (String candidate : new String[] { name, name.toUpperCase(Locale.ROOT) }) {
				Table table = databaseTable(meta, escape, schema, candidate);
				if (table != null) {
					tables.add(table);
					break;
				}
			}
		}
		return tables;
	}

	/**
	 * Builds a Table from the first row getTables returns, then fills in its primary key, columns
	 * and foreign keys; null when no table matches.
	 */
	private static Table databaseTable(DatabaseMetaData meta, String escape, String schema, String name)
			throws SQLException {
		Table table = null;
		// A null catalog and null types leave the search unnarrowed by catalog or table type.
		try (ResultSet rs = meta.getTables(null, pattern(schema, escape), pattern(name, escape), null)) {
			if (rs.next()) {
				table = new Table(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"));
				// Empty remarks become null, so the comment is omitted rather than shown empty.
				table.setComment(rs.getString("REMARKS") == null || rs.getString("REMARKS").isEmpty() ? null
						: rs.getString("REMARKS"));
			}
		}
		if (table == null) {
			return null;
		}
		List<String> keyColumns = new ArrayList<>();
		// getPrimaryKeys takes plain names, not patterns, so the names are not escaped here; each
		// row is one key column, and every row carries the same PK_NAME.
		try (ResultSet rs = meta.getPrimaryKeys(null, table.getSchema(), table.getName())) {
			while (rs.next()) {
				keyColumns.add(rs.getString("COLUMN_NAME"));
				table.setPrimaryKeyName(rs.getString("PK_NAME"));
			}
		}
		try (ResultSet rs = meta.getColumns(null, pattern(table.getSchema(), escape), pattern(table.getName(), escape),
				null)) {
			while (rs.next()) {
				Column column = new Column(rs.getString("COLUMN_NAME"));
				String type = rs.getString("TYPE_NAME");
				// Only character, numeric and binary-like types get a length, e.g. VARCHAR2 does
				// and DATE does not.
				boolean sized = type.matches("(?i).*(CHAR|VARYING|NUMBER|NUMERIC|DECIMAL|RAW|BINARY).*");
				// Scale is kept only for numeric types with DECIMAL_DIGITS > 0: NUMBER(10,2) gives
				// length 10 and scale 2, and NUMBER(10,0) gives length 10 and no scale.
				boolean scaled = sized && type.matches("(?i).*(NUMBER|NUMERIC|DECIMAL).*")
						&& rs.getInt("DECIMAL_DIGITS") > 0;
				column.setDataType(type, sized ? rs.getInt("COLUMN_SIZE") : null, scaled ? rs.getInt("DECIMAL_DIGITS") : null);
				// Only columnNoNulls counts as mandatory; columnNullableUnknown is treated as
				// nullable.
				column.setMandatory(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
				// Matched by exact name against the columns getPrimaryKeys returned.
				column.setPrimaryKey(keyColumns.contains(column.getName()));
				column.setDefaultValue(rs.getString("COLUMN_DEF"));
				String remarks = rs.getString("REMARKS");
				column.setComment(remarks == null || remarks.isEmpty() ? null : remarks);
				table.add(column);
			}
		}
		// Groups the rows by FK_NAME in the order they arrive; each row adds one column pair to
		// its key.
		Map<String, List<String[]>> keys = new LinkedHashMap<>();
		Map<String, String> deleteRules = new LinkedHashMap<>();
		try (ResultSet rs = meta.getImportedKeys(null, table.getSchema(), table.getName())) {
			while (rs.next()) {
				String keyName = rs.getString("FK_NAME");
				keys.computeIfAbsent(keyName, k -> new ArrayList<>()).add(new String[] { rs.getString("FKCOLUMN_NAME"),
						rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME") });
				int rule = rs.getInt("DELETE_RULE");
				// Only cascade and set-null rules are named; every other rule is stored as null.
				deleteRules.put(keyName, rule == DatabaseMetaData.importedKeyCascade ? "CASCADE"
						: rule == DatabaseMetaData.importedKeySetNull ? "SET NULL" : null);
			}
		}
		for (Map.Entry<String, List<String[]>> key : keys.entrySet()) {
			List<String> columns = new ArrayList<>();
			List<String> referenced = new ArrayList<>();
			for (String[] pair : key.getValue()) {
				columns.add(pair[0]);
				referenced.add(pair[2]);
			}
			// The referenced table comes from the key's first row, by name only, without its
			// schema.
			table.add(new ForeignKey(key.getKey(), columns, key.getValue().get(0)[1], referenced,
					deleteRules.get(key.getKey())));
		}
		return table;
	}

	/**
	 * Doubles the escape first so the escapes added for _ and % are not doubled again. With escape
	 * "\", EMP_1 becomes EMP\_1. With no escape, the name is passed unchanged and _ and % act as
	 * wildcards.
	 */
	private static String pattern(String name, String escape) {
		return escape == null || escape.isEmpty() ? name
				: name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	/** The diagram's document; null, with 404 answered, when there is none. */
	private static JsonObject loadDiagram(Connection conn, HttpServletResponse response, String id, Logger log)
			throws IOException {
		// Callers need only test for null: 500 is written on a SQL error, and 404 when no row
		// matches.
		try {
			ensureTable(conn);
			try (PreparedStatement ps = conn.prepareStatement("select content from osddmw_diagrams where diagramID = ?")) {
				ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// The cast holds for content stored by addDiagram and updateDiagram, since
						// readDiagram admits only objects.
						return (JsonObject) parse(StatusLogger.blobToString(rs.getBlob(1)));
					}
				}
			}
		} catch (SQLException e) {
			fail(response, log, "loadDiagram()", e);
			return null;
		}
		notFound(response, id);
		return null;
	}

	/** The diagram the body holds: a JSON object with a name; null, with 400 answered, else. */
	private static JsonObject readDiagram(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		JsonStructure body = DMWUtil.readJSON(request, response);
		if (body == null) {
			return null;
		}
		// Rejects arrays and any object whose name is missing, not a string, or empty.
		if (!(body instanceof JsonObject) || ((JsonObject) body).getString("name", "").isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(DMWUtil.CT_TEXT);
			response.getWriter().print("A diagram is a JSON object with a name");
			return null;
		}
		return (JsonObject) body;
	}

	private static JsonStructure parse(String json) {
		return Json.createReader(new StringReader(json)).read();
	}

	/**
	 * Expects the columns in the order id, name, description, createdOn, updatedOn, as both
	 * queries select them; times are cut to whole seconds, and a null description is left out.
	 */
	private static JsonObjectBuilder summary(ResultSet rs) throws SQLException {
		JsonObjectBuilder summary = Json.createObjectBuilder().add("id", rs.getString(1)).add("name", rs.getString(2));
		if (rs.getString(3) != null) {
			summary.add("description", rs.getString(3));
		}
		return summary.add("createdOn", getDateTimeUTC(rs.getTimestamp(4).getTime() / 1000 * 1000))
				.add("updatedOn", getDateTimeUTC(rs.getTimestamp(5).getTime() / 1000 * 1000));
	}

	private static JsonObjectBuilder link(String rel, String method, String href) {
		return Json.createObjectBuilder().add("rel", rel).add("method", method).add("href", href);
	}

	/**
	 * The & is replaced first so the entities added after it are not escaped again, e.g. a<b gives
	 * a&lt;b; quotes are escaped so the text can sit in double-quoted attributes such as alt.
	 */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void notFound(HttpServletResponse response, String id) throws IOException {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType(DMWUtil.CT_TEXT);
		response.getWriter().print("No diagram with ID = " + id);
	}

	/**
	 * Logs first, then answers 500 with the exception's message as plain text.
	 */
	private static void fail(HttpServletResponse response, Logger log, String where, SQLException e)
			throws IOException {
		logError(log, where, e);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType(DMWUtil.CT_TEXT);
		response.getWriter().print(e.getMessage());
	}

	private static void logError(Logger log, String message, Throwable exception) {
		// A null logger skips logging only; the response is still written by the caller.
		if (log != null) {
			log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
		}
	}

	private static void commit(Connection conn) throws SQLException {
		// Under auto-commit each statement has already been committed, so commit is called only
		// otherwise.
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}

	/** Makes the table of diagrams where the schema does not have it yet. */
	private static void ensureTable(Connection conn) throws SQLException {
		// Runs at the start of every operation, so each request pays one probe query.
		try (Statement st = conn.createStatement()) {
			try {
				// The probe returns no rows; any SQLException from it counts as a missing table.
				st.executeQuery("select diagramID from osddmw_diagrams where 1 = 0").close();
			} catch (SQLException missing) {
				// A failing CREATE propagates to the caller, which answers 500; the DDL uses
				// Oracle types such as VARCHAR2 and BLOB.
				st.execute("CREATE TABLE osddmw_diagrams ( diagramID VARCHAR2 (70) NOT NULL, name VARCHAR2 (200), "
						+ "description VARCHAR2 (4000), content BLOB, createdOn TIMESTAMP, updatedOn TIMESTAMP, "
						+ "CONSTRAINT osddmw_diagrams_PK PRIMARY KEY ( diagramID ) )");
			}
		}
	}
}
