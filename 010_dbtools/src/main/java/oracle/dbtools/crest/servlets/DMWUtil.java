package oracle.dbtools.crest.servlets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.ddl.DDLGenerator;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ForeignKey;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * What the modeler's services share: reading the objects a request sends (tables in the JSON form
 * of the modeler, see {@link #getTables(JsonArray)}), writing their DDL, running DDL through the
 * REST-enabled SQL script runner, and the syntax check of DDL.
 */
public final class DMWUtil {

	static final String CT_JSON_UTF8 = "application/json;charset=UTF-8";
	static final String CT_TEXT = "text/plain;charset=UTF-8";
	static final String CT_CSS = "text/css;charset=UTF-8";
	static final String CT_HTML = "text/html;charset=UTF-8";
	static final String CT_SVG = "image/svg+xml;charset=UTF-8";

	private DMWUtil() {
	}

	/**
	 * "true", "y", "yes" or "1" is true, "false", "n", "no" or "0" false (in any case); anything
	 * else, including null, gives the default.
	 */
	static boolean getBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// Locale.ROOT keeps case folding the same in every default locale, and trim accepts values
		// like " Yes ".
		switch (value.trim().toLowerCase(Locale.ROOT)) {
		case "true":
		case "y":
		case "yes":
		case "1":
			return true;
		case "false":
		case "n":
		case "no":
		case "0":
			return false;
		default:
			return defaultValue;
		}
	}

	/**
	 * The DDL of the objects the request body sends (a JSON array of tables, or one table). When a
	 * check constraint's rule is no condition, or a rule would end its statement, the wrong ones are
	 * answered with status 400 (as JSON in the form of the script runner's results when the DDL is
	 * to be applied, else as text) and the DDL is empty.
	 */
	static String getEditedObjectDDL(Connection conn, HttpServletRequest request, HttpServletResponse response,
			Logger log) throws IOException {
		JsonStructure body = readJSON(request, response);
		// readJSON has already answered 400.
		if (body == null) {
			return "";
		}
		// A single object is wrapped in an array, so one path handles both forms of body.
		JsonArray objects = body instanceof JsonArray ? (JsonArray) body
				: Json.createArrayBuilder().add(body).build();
		String wrong = getBoolean(request.getParameter("apply"), false)
				? CheckConstraintValidator.getWrongCheckConstraintsAsJSON(allChecks(objects))
				: CheckConstraintValidator.getWrongCheckConstraintsAsText(allChecks(objects));
		if (!wrong.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The content type is chosen from the text itself: the JSON form begins with a brace.
			response.setContentType(wrong.startsWith("{") ? CT_JSON_UTF8 : CT_TEXT);
			response.getWriter().print(wrong);
			return "";
		}
		// DDL is generated only when no check constraint was found wrong.
		return getDDL(getTables(objects));
	}

	/** The columns and table check constraints of all the objects, as one object. */
	private static JsonObject allChecks(JsonArray objects) {
		JsonArrayBuilder columns = Json.createArrayBuilder();
		JsonArrayBuilder checks = Json.createArrayBuilder();
		// getValuesAs casts each element, so an element that is not an object throws
		// ClassCastException.
		for (JsonObject object : objects.getValuesAs(JsonObject.class)) {
			for (JsonValue column : array(object, "columns")) {
				columns.add(column);
			}
			for (JsonValue check : array(object, "tableCheckConstraints")) {
				checks.add(check);
			}
		}
		return Json.createObjectBuilder().add("columns", columns).add("tableCheckConstraints", checks).build();
	}

	static String getDDL(List<Table> tables) {
		return new DDLGenerator(new StorageDesign(null)).getDDL(tables);
	}

	/**
	 * The tables of the objects: each object whose {@code objectType} is absent or "table", with
	 * {@code name}, {@code schema}, {@code comment}, {@code primaryKeyName}, {@code columns}
	 * ({@code name}, {@code dataType}, {@code length}, {@code scale}, {@code notNull},
	 * {@code primaryKey}, {@code defaultValue}, {@code comment}, the check rule
	 * {@code constraintValue} and its {@code constraintName}), {@code tableCheckConstraints}
	 * ({@code name}, {@code rule}) and {@code foreignKeys} ({@code name}, {@code columns},
	 * {@code referencedTable}, {@code referencedColumns}, {@code onDelete}).
	 */
	static List<Table> getTables(JsonArray objects) {
		List<Table> tables = new ArrayList<>();
		for (JsonObject object : objects.getValuesAs(JsonObject.class)) {
			// A missing objectType counts as a table. The comparison ignores case, and objects of
			// any other type are skipped.
			if (!"table".equalsIgnoreCase(object.getString("objectType", "table"))) {
				continue;
			}
			// name is required: getString without a default throws when it is absent or not a
			// string.
			Table table = new Table(object.getString("schema", null), object.getString("name"));
			table.setComment(object.getString("comment", null));
			table.setPrimaryKeyName(object.getString("primaryKeyName", null));
			for (JsonObject jcolumn : array(object, "columns").getValuesAs(JsonObject.class)) {
				Column column = new Column(jcolumn.getString("name"));
				column.setDataType(jcolumn.getString("dataType", null), integer(jcolumn, "length"),
						integer(jcolumn, "scale"));
				column.setMandatory(jcolumn.getBoolean("notNull", false));
				column.setPrimaryKey(jcolumn.getBoolean("primaryKey", false));
				column.setDefaultValue(jcolumn.getString("defaultValue", null));
				column.setComment(jcolumn.getString("comment", null));
				// An empty or missing rule means no check; constraintName is read only together
				// with a rule.
				String rule = jcolumn.getString("constraintValue", "");
				if (!rule.isEmpty()) {
					column.setCheck(new CheckConstraint(rule), jcolumn.getString("constraintName", null));
				}
				table.add(column);
			}
			for (JsonObject check : array(object, "tableCheckConstraints").getValuesAs(JsonObject.class)) {
				// Table checks with an empty or missing rule are dropped.
				if (!check.getString("rule", "").isEmpty()) {
					table.add(new TableLevelConstraint(check.getString("name", null), check.getString("rule")));
				}
			}
			for (JsonObject key : array(object, "foreignKeys").getValuesAs(JsonObject.class)) {
				table.add(new ForeignKey(key.getString("name", null), strings(array(key, "columns")),
						key.getString("referencedTable"), strings(array(key, "referencedColumns")),
						key.getString("onDelete", null)));
			}
			tables.add(table);
		}
		return tables;
	}

	static JsonArray array(JsonObject object, String key) {
		JsonValue value = object.get(key);
		// A missing value, or one that is not an array, reads as empty, so absent lists add
		// nothing.
		return value instanceof JsonArray ? (JsonArray) value : JsonValue.EMPTY_JSON_ARRAY;
	}

	private static List<String> strings(JsonArray array) {
		List<String> strings = new ArrayList<>();
		for (JsonString string : array.getValuesAs(JsonString.class)) {
			strings.add(string.getString());
		}
		return strings;
	}

	private static Integer integer(JsonObject object, String key) {
		// A missing or non-number value gives null. getInt truncates a decimal, so 10.5 becomes
		// 10.
		return object.get(key) instanceof javax.json.JsonNumber ? object.getInt(key) : null;
	}

	/** The request body as JSON; null, with status 400 answered, when it is none. */
	static JsonStructure readJSON(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try (JsonReader reader = Json.createReader(request.getReader())) {
			return reader.read();
		} catch (JsonException | IllegalStateException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(CT_TEXT);
			response.getWriter().print("The request body is no JSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Runs the DDL as a script of REST-enabled SQL on the request's connection and answers its
	 * results in that service's JSON form.
	 */
	static void executeDDL(HttpServletRequest request, HttpServletResponse response, String ddl, Logger log,
			SQLDependencies sqlDeps) throws IOException, ServletException {
		Script script = new TextRecognizer(new BufferedReader(new StringReader(ddl)), sqlDeps).getScript();
		// Set before the writer is created, since the content type must be in place before the
		// response is written.
		response.setContentType(CT_JSON_UTF8);
		JSONSQLWriter writer = new JSONSQLWriter(request, response, sqlDeps, script.getResponseFormat());
		new SQLExecutor(sqlDeps).executeScript(script, writer, request, response);
		if (log != null) {
			log.log(Level.FINE, "DMWPlugin: DDL applied");
		}
	}

	/**
	 * The syntax check of DDL: the body is a JSON array of texts, each holding statements separated
	 * by {@code ;}. Every statement is answered in order, with {@code valid} and, for a wrong one,
	 * {@code errorCode} -1, the message in {@code response}, and the line and column (of its text)
	 * of the token where it goes wrong.
	 */
	static void osddmw_metadata_ddlparse(Connection conn, HttpServletRequest request, HttpServletResponse response,
			Logger log) throws IOException {
		JsonStructure body = readJSON(request, response);
		if (body == null) {
			return;
		}
		if (!(body instanceof JsonArray)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType(CT_TEXT);
			response.getWriter().print("The request body is no JSON array of DDL texts");
			return;
		}
		SqlEarley earley = SqlEarley.getInstance();
		JsonArrayBuilder items = Json.createArrayBuilder();
		int statementId = 0;
		for (JsonValue value : (JsonArray) body) {
			// An element that is not a string is taken as empty text and yields no statements.
			String text = value instanceof JsonString ? ((JsonString) value).getString() : "";
			List<LexerToken> tokens = LexerToken.parse(text);
			int start = 0;
			// i runs one past the last token, so a final statement without a trailing semicolon is
			// still taken.
			for (int i = 0; i <= tokens.size(); i++) {
				if (i < tokens.size() && !";".equals(tokens.get(i).content)) {
					continue;
				}
				// For example, tokens a ; ; b give the statements [a] and [b]; the empty run
				// between the semicolons is skipped and not numbered.
				List<LexerToken> statement = tokens.subList(start, i);
				start = i + 1;
				if (statement.isEmpty()) {
					continue;
				}
				LexerToken last = statement.get(statement.size() - 1);
				int end = last.begin + last.content.length();
				// statementId counts from 1 across all texts of the body, not per text.
				JsonObjectBuilder item = Json.createObjectBuilder().add("statementId", ++statementId)
						.add("statementText", text.substring(statement.get(0).begin, end));
				// A new matrix for each statement, so parse state never carries over between
				// statements.
				Matrix matrix = new Matrix(earley);
				earley.parse(statement, matrix);
				ParseNode root = earley.forest(statement, matrix);
				if (root != null) {
					items.add(item.add("valid", true).add("errorCode", 0));
					continue;
				}
				int at = matrix.lastParsedPosition();
				// When parsing got through every token, the error points just past the last one.
				int offset = at < statement.size() ? statement.get(at).begin : end;
				int line = 1;
				int lineStart = 0;
				for (int c = 0; c < offset; c++) {
					if (text.charAt(c) == '\n') {
						line++;
						lineStart = c + 1;
					}
				}
				String message = at < statement.size()
						? "Syntax error at line " + line + ", column " + (offset - lineStart + 1) + " near \""
								+ statement.get(at).content + "\""
						: "Syntax error at line " + line + ", column " + (offset - lineStart + 1)
								+ ": the statement ends too early";
				items.add(item.add("valid", false).add("errorCode", -1)
						.add("response", Json.createArrayBuilder().add(message)).add("errorLine", line)
						.add("errorColumn", offset - lineStart + 1));
			}
		}
		response.getWriter().print(Json.createObjectBuilder().add("items", items).build().toString());
	}
}
