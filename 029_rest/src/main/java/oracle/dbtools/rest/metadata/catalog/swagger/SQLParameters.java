/*
 * Derives output parameter descriptions from a SQL query by having the database describe the
 * query's select-list columns. The constructor prepares one anonymous PL/SQL call.
 * getSQLParameters binds the query text to that call, runs it and reads back a JSON string through
 * an OUT bind. buildParametersFromJSON then turns each described column into a Parameter that is
 * marked as an OUT value of the response. A failed call is only logged, so callers get an empty
 * list instead of an exception.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

@Provides
public class SQLParameters {
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final JSONObjects jsonObjects;
    private final Log log;
	private final Statement querycolumnsMeta;
	private final ORDSTypes types;
	/**
	 * The block parses :query but never executes it, so no rows are fetched; DESCRIBE_COLUMNS3
	 * only reads the select list. Each column becomes an object whose fields are all quoted
	 * strings, including col_null_ok, and a CASE falls back to 'OTHER' for codes it does not list.
	 * The whole result must fit in the 32000-character l_json. The final substr drops the comma
	 * that print_rec leaves after the last column, so '{"cols":[{..},' becomes '{"cols":[{..}]}'.
	 */
	private static final String QUERY_COLUMNS_META =
			"DECLARE\n" + 
			" c           NUMBER;\n" + 
			" d           NUMBER;\n" + 
			" col_cnt     INTEGER;\n" + 
			" f           BOOLEAN;\n" + 
			" rec_tab     DBMS_SQL.DESC_TAB3;\n" + 
			" col_num    NUMBER;\n" + 
			" l_json     varchar2(32000) :='{\"cols\":[';\n" + 
			" function print_rec(rec in DBMS_SQL.DESC_REC3) return varchar2 as\n" + 
			" BEGIN\n" + 
			"   return '{'||\n" + 
			"   '\"col_name\" : \"'||rec.col_name||'\",'\n" + 
			"   || '\"col_type_name\" : \"'||rec.col_type_name||'\",'\n" + 
			"   ||'\"col_type_name_len\" : \"'|| rec.col_type_name_len||'\",'\n" + 
			"   ||'\"col_type\" : \"'||rec.col_type||'\",'\n" + 
			"   ||'\"col_type_gen_name\" : \"'||case\n" + 
			"   when rec.col_type = 1 then 'VARCHAR2'\n" + 
			"   when rec.col_type = 2 then 'NUMBER'\n" + 
			"   when rec.col_type = 8 then 'LONG'\n" + 
			"   when rec.col_type =  9 then 'VARCHAR'\n" + 
			"   when rec.col_type =  11 then 'ROWID'\n" + 
			"   when rec.col_type =  12 then 'DATE'\n" + 
			"   when rec.col_type =  23 then 'RAW'\n" + 
			"   when rec.col_type =  69 then 'ROWID'\n" + 
			"   when rec.col_type =  96 then 'CHAR'\n" + 
			"   when rec.col_type =  100 then 'BINARY_FLOAT'\n" + 
			"   when rec.col_type =  101 then 'BINARY_DOUBLE'\n" + 
			"   when rec.col_type =  105 then 'MLSLABEL'\n" + 
			"   when rec.col_type =  106 then 'MLSLABEL'\n" + 
			"   when rec.col_type =  112 then  'CLOB'\n" + 
			"   when rec.col_type =  113 then 'BLOB'\n" + 
			"   when rec.col_type =  114 then 'BFILE'\n" + 
			"   when rec.col_type =  115 then 'CFILE'\n" + 
			"   when rec.col_type =  178 then 'TIME'\n" + 
			"   when rec.col_type =  179 then 'TIME WITH TIME ZONE'\n" + 
			"   when rec.col_type =  180 then 'TIMESTAMP'\n" + 
			"   when rec.col_type =  181 then 'TIMESTAMP WITH TIME ZONE'\n" + 
			"   when rec.col_type =  208 then 'UROWID'\n" + 
			"   when rec.col_type =  231 then 'TIMESTAMP WITH LOCAL TIME ZONE'\n" + 
			"   when rec.col_type =  182 then 'INTERVAL YEAR TO MONTH'\n" + 
			"   when rec.col_type =  183 then 'INTERVAL DAY TO SECOND'\n" + 
			"   else 'OTHER'\n" + 
			"end||'\",'\n" + 
			"   ||'\"col_null_ok\" : \"'|| case when rec.col_null_ok then 'true' else'false' end || '\"'\n" + 
			"   ||'},';\n" + 
			" END;\n" + 
			"BEGIN\n" + 
			" c := DBMS_SQL.OPEN_CURSOR;\n" + 
			" DBMS_SQL.PARSE(c, :query, DBMS_SQL.NATIVE);\n" + 
			" --d := DBMS_SQL.EXECUTE(c);\n" + 
			" DBMS_SQL.DESCRIBE_COLUMNS3(c, col_cnt, rec_tab);\n" + 
			"/*\n" + 
			"* Following loop could simply be for j in 1..col_cnt loop.\n" + 
			"* Here we are simply illustrating some PL/SQL table\n" + 
			"* features.\n" + 
			"*/\n" + 
			" col_num := rec_tab.first;\n" + 
			" IF (col_num IS NOT NULL) THEN\n" + 
			"   LOOP\n" + 
			"     l_json := l_json || print_rec(rec_tab(col_num));\n" + 
			"     col_num := rec_tab.next(col_num);\n" + 
			"     EXIT WHEN (col_num IS NULL);\n" + 
			"   END LOOP;\n" + 
			" END IF;\n" + 
			"l_json := substr(l_json,0,length(l_json)-1) || ']}';\n" + 
			" DBMS_SQL.CLOSE_CURSOR(c);\n" + 
			" :json_columns := l_json;\n" + 
			"END;\n";
	
	@Inject
	public SQLParameters(Connection conn, JDBCStatements jdbc, Statements stmts, JSONObjects jsonObjects, Log log, ORDSTypes types) {
		this.conn = conn;
		this.jdbc = jdbc;
		// The statement is built once and reused on every call. The parameter names must match the
		// :json_columns and :query binds inside the block, and json_columns is declared OUT so
		// that its value can be read back after execution.
		this.querycolumnsMeta = stmts
				.call()
				.append(QUERY_COLUMNS_META)
				.parameter("json_columns", String.class, ParameterAccess.OUT)
				.parameter("query", String.class)
				.build();
		this.jsonObjects = jsonObjects;
	    this.log = log;
	    this.types = types;
	}

	
	public List<Parameter> getSQLParameters(String source) {
		// If the call throws, the value stays empty, and buildParametersFromJSON returns an empty
		// list for empty input.
		String rawJSON = "";		
		// Try-with-resources closes the call whether it succeeds or throws.
		try (BindableCall query = jdbc.call(conn, querycolumnsMeta)) {
			ImmutableMap<String, Object> parameters = Immutables.maps()
				      .builder()
				      .add("query", source)
				      .add("json_columns", rawJSON)
				      .build();

			query.bind(parameters);
			BindableCallResults result = query.execute();
			rawJSON = result.get("json_columns", String.class);
		} catch (SQLException e) {
			log.warning("Could not retrieve column information.");
		}
		 
		return buildParametersFromJSON(rawJSON);
	}
	
	private List<Parameter> buildParametersFromJSON(String rawJSON) {
		List<Parameter> paramList = new ArrayList<Parameter>();
		if (NullOrEmpty.nullOrEmpty(rawJSON) == false) {
			// The casts rely on the shape built by the PL/SQL block: a root object holding a
			// "cols" array of column objects.
			JSONObject root = (JSONObject) jsonObjects.read(rawJSON);
			JSONArray columns = (JSONArray) root.get("cols");
			for (Object oColumn: columns.values()) {
				JSONObject column = (JSONObject) oColumn;
				Parameter param = new Parameter();
				param.isAutoREST = false;
				// The name is lower-cased for display, while bindName keeps the database's
				// spelling, so a column EMP_ID gives the name "emp_id" and the bindName "EMP_ID".
				param.name = (String)column.get("col_name");
				if (param.name != null) {
					param.name = param.name.toLowerCase();
				}
				param.bindName = (String)column.get("col_name");
				// Query columns are results of the handler, which is why every entry is tagged as
				// a RESPONSE source with OUT access.
				param.sourceType = "RESPONSE";
				param.accessMethod = "OUT";
				param.paramType = (String)column.get("col_type_name");
				// When the describe gives no type name, the code falls back to the generic name
				// chosen by the block's CASE, normalized through ORDSTypes.
				if (NullOrEmpty.nullOrEmpty(param.paramType)) {
					param.paramType = types.normalizeComplexType((String)column.get("col_type_gen_name"));
				}				
				param.accessMethod = "OUT";
				param.comments = "";
				paramList.add(param);
			}
		}
		return paramList;
	}
}
