/*
 * Streams the JSON response for a script run through a series of callbacks. startScript opens a
 * root object with an env block, an optional version and an items array. Each statement gets one
 * object, opened in startSQLCmd and closed in endSQLCmd, and endScript closes the array and the
 * root. Most output goes through a JSONWriter over the servlet output stream, but result sets,
 * extra script output and their separating commas are written straight to the response writer, so
 * the JSON writer is flushed at nearly every step to keep both in order. ResponseFormat flags pick
 * the optional sections, and the execution type decides whether binds and results come before or
 * after the response array.
 */
package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLConstants;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.dbtools.restsql.util.BindUtil;
import oracle.dbtools.restsql.util.JSONUtil;

/**
 * Every field is final and set once, so the JSON nesting state lives only in jsonWriter. Callers
 * must pair each start call with its end call, because the open objects and arrays are closed only
 * by the matching end method.
 */
public class JSONSQLWriter implements SQLResponseWriter {
    private final JSONWriter jsonWriter;
    private final HttpServletResponse httpResponse;
    private final HttpServletRequest httpRequest;
    private final SQLDependencies sqlDeps;
    private final ResponseFormat responseFormat;
    /**
     * Statement type reported when a statement has no parsed command.
     */
    final static String OTHER = "other";
    /**
     * Column names left out of every rendered result set.
     */
    private static final String RN___ = "RN___";
    private static final String CURRENT_SCN___ = "CURRENT_SCN___";
    
    /**
     * The response output stream is bound here, so the JSON writer and the later raw writes go to
     * the same servlet response.
     */
    public JSONSQLWriter(HttpServletRequest httpRequest, HttpServletResponse httpResponse, SQLDependencies sqlDeps, ResponseFormat responseFormat) throws IOException
    {
        JSONStreams jsonStreams = new JSONStreamsProvider();
        this.jsonWriter = jsonStreams.jsonWriter(httpResponse.getOutputStream());
        this.sqlDeps = sqlDeps;
        this.httpResponse = httpResponse;
        this.httpRequest = httpRequest;
        this.responseFormat = responseFormat;
    }
    
    @Override
    public OutputStream getOut() throws IOException {
        return this.httpResponse.getOutputStream();
    }

    /**
     * Leaves the root object and the items array open, so each statement object is appended to the
     * array until endScript closes both. Flushing before the first statement sends the header
     * ahead of any execution.
     */
    @Override
    public void startScript(Script script) throws IOException 
    {
        this.jsonWriter.startObject();
        writeEnv();
        writeScriptVersion(script);
        
        this.jsonWriter.flush();
        this.jsonWriter.propertyName("items");

        this.jsonWriter.startArray();
        this.jsonWriter.flush();
    }
    
    /**
     * Must follow the last endSQLCmd, because it closes the items array and the root object opened
     * by startScript.
     */
    @Override
    public void endScript(Script script) throws IOException 
    {
        this.jsonWriter.endArray();
        this.jsonWriter.flush();

        this.jsonWriter.endObject();
        this.jsonWriter.flush();
    }
    
    /**
     * Statement groups add no JSON structure, so these two callbacks write nothing.
     */
    @Override
    public void startSQLProcess() throws IOException {}
    
    @Override
    public void endSQLProcess() throws IOException {}
    
    /**
     * Opens the statement object and writes its header, then leaves the object open for endSQLCmd
     * to fill and close.
     */
    @Override
    public void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, 
            SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException 
    {
        this.jsonWriter.startObject();
        sqlCmdHeader(sqlcmd, sqlRequest, sqlProcess);
        this.jsonWriter.flush();
        
        startSQLCmdExecution(scriptContext, sqlcmd, executionType);
    }
    
    @Override
    public void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest,
            SQLExecutor.ExecutionType executionType)throws IOException
    {
        try {
            // A missing sqldev.error flag counts as no error.
            Boolean hasErrors = (Boolean)scriptContext.getProperties().get("sqldev.error");
            if (hasErrors == null) {
                hasErrors = false;
            }

            // For ORDSQUERY the response array was not opened in startSQLCmd. Binds and any result
            // set or error come first, then the response array is opened and at once closed by
            // endSQLCmdExecution, followed by extra script output and the row counts.
            if (executionType == SQLExecutor.ExecutionType.ORDSQUERY) 
            {
                if (responseFormat.getBinds()) {
                    writeBinds(sqlRequest, scriptContext, result, httpRequest);
                }
                
                writeResult(sqlCmd, result, scriptContext, httpRequest);
                
                startResponse();
                
                endSQLCmdExecution(sqlCmd, scriptContext, executionType);
                
                writeExtraScriptContext(sqlCmd, scriptContext);
                
                writeDMLResult(scriptContext.getDMLResult(), BindUtil.hasBatchBinds(sqlRequest), hasErrors);
            }
            else 
            {
                
                // Other execution types opened the response array in startSQLCmd, so it is closed
                // first and the counts, binds and result follow it.
                endSQLCmdExecution(sqlCmd, scriptContext, executionType);
                
                // A call result carries its own row counts; otherwise the counts come from the
                // script context.
                if (result.getCallResult() == null) 
                {
                    
                    writeExtraScriptContext(sqlCmd, scriptContext);
                    writeDMLResult(scriptContext.getDMLResult(), BindUtil.hasBatchBinds(sqlRequest), hasErrors);
                }
                else
                {
                    writeCallResult(result.getCallResult(), BindUtil.hasBatchBinds(sqlRequest));
                }
                
                if (responseFormat.getBinds()) {
                    writeBinds(sqlRequest, scriptContext, result, httpRequest);
                }
                
                writeResult(sqlCmd, result, scriptContext, httpRequest);
            }
        }
        finally
        {
            // The statement object is closed even when writing fails, so the items array stays
            // balanced for later statements.
            this.jsonWriter.endObject();
            this.jsonWriter.flush();
        }
    }
    
    /**
     * Writes "result" only when the format asks for it or the statement failed. A null array gives
     * 0. Batch binds or several counts give an array, so [1,1] stays [1,1] and a batch with []
     * gives []. Otherwise a single count [3] becomes 3, and an empty array without binds becomes
     * 0.
     */
    private void writeDMLResult(final int[] dmlResults, final boolean hasBinds, final boolean hasErrors) throws IOException 
    {
        if (responseFormat.getResult() || hasErrors) {
            this.jsonWriter.propertyName("result");
            if (dmlResults == null) {
                this.jsonWriter.value(0);
            }
            else
            {
                if (hasBinds || dmlResults.length>1) {
                    this.jsonWriter.startArray();
                    for (int dmlResult : dmlResults) {
                        this.jsonWriter.value(dmlResult);
                    }
                    this.jsonWriter.endArray();
                }
                else {                   
                    if (dmlResults.length == 1) {
                        this.jsonWriter.value(dmlResults[0]);
                    }
                    else {
                        this.jsonWriter.value(0);
                    }
                }
            }
            this.jsonWriter.flush();
        }
    }
    
    /**
     * With batch binds every rowsAffected entry goes into an array. Otherwise only the first entry
     * is written as a scalar, so the array must hold at least one element.
     */
    private void writeCallResult(final BindableCallResults callResult, boolean hasBatchbinds) throws IOException
    {
        this.jsonWriter.propertyName("result");
        if (hasBatchbinds) {
            this.jsonWriter.startArray();
            for (int rowsAffectedIndex = 0; rowsAffectedIndex < callResult.rowsAffected().length; ++rowsAffectedIndex) {
                this.jsonWriter.value((int)callResult.rowsAffected()[rowsAffectedIndex]);
            }
          this.jsonWriter.endArray();
        }
        else {
            this.jsonWriter.value((int)callResult.rowsAffected()[0]);
        }
        this.jsonWriter.flush();
    }
    
    /**
     * The version is written in canonical string form and is left out when the script has none.
     */
    private void writeScriptVersion(final Script script) 
    {
        if (script.getVersion() != null) {
            this.jsonWriter.property("version", script.getVersion().toCanonicalString());
        }
    }
    
    /**
     * Flushes the script output stream so its extra info list is complete. Each non-blank item is
     * then appended raw after a comma inside the open statement object, so each item must already
     * be a JSON property fragment. The stream must be a JSONWrapBufferedOutputStream or the cast
     * fails.
     */
    private void writeExtraScriptContext(SQLCmd sqlCmd, ScriptRunnerContext scriptContext) throws IOException 
    {
        ((JSONWrapBufferedOutputStream)scriptContext.getOutputStream()).flush();
        final List<String> extraInfo = ((JSONWrapBufferedOutputStream)scriptContext.getOutputStream()).getExtraInfo();
        for (final String extraInfoItem : extraInfo) {
            if (extraInfoItem != null && !extraInfoItem.trim().equals("")) {
                this.httpResponse.getWriter().write(",");
                this.httpResponse.getWriter().write(extraInfoItem);
            }
        }
        // Clearing the list stops the same items from being repeated for the next statement.
        extraInfo.clear();
        this.httpResponse.getWriter().flush();
    }
    
    private void writeResult(SQLCmd sqlCmd, SQLResult result, ScriptRunnerContext scriptContext, 
            HttpServletRequest httpRequest) throws IOException
    {
        // The separator is written straight to the response writer, outside the JSON writer's
        // tracking, because printResultSet also writes the resultSet property raw.
        if (result.getResultSet() != null) {
        	this.httpResponse.getWriter().write(",");
            final ResultSet rs = (ResultSet)result.getResultSet();
            printResultSet(rs, result);
        }
        
        // Errors are written after any rows, so a failed statement can carry both.
        if (result.getThrowable() != null) {
            final Throwable t = result.getThrowable();
            writeErrors(t, sqlCmd);
        }
    }

    private void writeErrors(final Throwable t, SQLCmd sqlCmd) throws IOException 
    {
        if (t instanceof SQLException) {
            final int error_code = ((SQLException)t).getErrorCode();
            final int start_line = sqlCmd.getSQLCommand().getStartLine() + 1;
            final String jdbcErrorMessage = ((SQLException)t).getMessage();
            jsonWriter.propertyName("errorCode");
            jsonWriter.value(error_code);
            jsonWriter.propertyName("errorLine");
            jsonWriter.value(start_line);
            jsonWriter.propertyName("errorColumn");
            jsonWriter.value(0);
            jsonWriter.property("errorDetails", jdbcErrorMessage.trim());
        } else {
            jsonWriter.propertyName("error");
            jsonWriter.value(t.toString() + " " + t.getLocalizedMessage());
        }
        this.jsonWriter.flush();
    }

    /**
     * Fires end listeners for every type except SCRIPTRUNNER, matching startSQLCmdExecution. It
     * flushes buffered script output before the response array is closed.
     */
    private void endSQLCmdExecution(SQLCmd sqlCmd, ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException
    {
        try
        {
            if (executionType != SQLExecutor.ExecutionType.SCRIPTRUNNER) 
            {
                CommandRegistry.fireEndListeners(sqlDeps.conn, scriptContext, sqlCmd.getSQLCommand());
            }
            ((JSONWrapBufferedOutputStream)scriptContext.getOutputStream()).flush();
        }
        finally
        {
            // Closing in finally keeps the array opened by startResponse balanced even when a
            // listener throws.
            if (responseFormat.getResponse()) {
                this.jsonWriter.endArray();
            }
            this.jsonWriter.flush();
        }
    }

    /**
     * Writes nothing when the request has no binds. Each bind's output value is taken from the
     * call result by bind name, or else from the script variable map by the upper-cased name.
     */
    private void writeBinds(SQLRequest sqlRequest, ScriptRunnerContext scriptContext, SQLResult sqlResult, final HttpServletRequest httpRequest) throws IOException{
        if(!sqlRequest.getBinds().isEmpty()){
            try
            {
                this.jsonWriter.propertyName("binds");
                this.jsonWriter.startArray();
                DataValue resultDataValue = null;
                for (final SQLBind sqlBind: sqlRequest.getBinds()){
                    if (sqlResult.getCallResult() != null) {
                        resultDataValue = (DataValue)sqlResult.getCallResult().get(sqlBind.getName());
                    }
                    else if (scriptContext.getVarMap() != null) 
                    {
                        final Bind bind = (Bind)scriptContext.getVarMap().get(sqlBind.getName().toUpperCase());
                        resultDataValue = ((bind != null) ? bind.getDataValue() : null);
                    }
                    writeBind(sqlBind, resultDataValue, sqlResult);
                }
            }
            catch ( final Throwable e )
            {
                // A failure is logged as a warning instead of propagated, so the statement's later
                // sections are still written.
                sqlDeps.log.warning(e);
            }
            finally
            {
                // Closed in finally so the binds array stays balanced after a logged failure.
                this.jsonWriter.endArray();
                this.jsonWriter.flush();
            }
        }
    }

    /**
     * Writes one bind as an object. Conversion failures for the output value are gathered in
     * bindWritingErrors and reported in an errors array instead of being thrown.
     */
    private void writeBind(SQLBind sqlBind, DataValue resultDataValue, SQLResult sqlResult) throws IOException, SQLException 
    {
        final List<String> bindWritingErrors = new ArrayList<String>();
        this.jsonWriter.startObject();
        if (sqlBind.getIndex() != null) {
            this.jsonWriter.propertyName("index");
            this.jsonWriter.value(sqlBind.getIndex());
        }
        // Names that start with adhocbind are left out of the output.
        if (sqlBind.getName() != null && !sqlBind.getName().startsWith("adhocbind")) {
            this.jsonWriter.propertyName("name");
            this.jsonWriter.value(sqlBind.getName());
        }
        if (sqlBind.getDataType() != null) {
            this.jsonWriter.propertyName("data_type");
            this.jsonWriter.value(sqlBind.getDataType().getBaseDataTypeString());
        }
        // IN mode is not written; any other mode is.
        if (sqlBind.getMode() != null && sqlBind.getMode() != SQLBind.BindMode.IN) {
            this.jsonWriter.propertyName("mode");
            this.jsonWriter.value(sqlBind.getMode().getJSONName());
        }
        if (sqlBind.getBindProcess() != null && sqlBind.getBindProcess() == SQLBind.BindProcess.BATCH) {
            this.jsonWriter.propertyName("batch");
            if (sqlBind.getBindProcess() == SQLBind.BindProcess.BATCH) {
                this.jsonWriter.value(true);
            }
            else {
                this.jsonWriter.value(false);
            }
        }
        // The item writer shares jsonWriter, so the values it writes land inside this bind object.
        final UriRequest uriRequest = UriRequest.uriRequest(this.httpRequest);
        JSONItemWriter jsonItemWriter = new JSONItemWriter(sqlDeps, uriRequest, jsonWriter, null);
        if (sqlBind.getProperties() != null && sqlBind.getProperties().size() > 0) {
            for (final String attribute : sqlBind.getProperties().keySet()) {
                this.jsonWriter.propertyName(attribute);
                JSONUtil.printValue(this.jsonWriter, jsonItemWriter, sqlBind.getProperties().get(attribute));
            }
        }
        // The input value is echoed from the bind's JSON form only when the bind has input data
        // values.
        if (sqlBind.getInDataValues().size() > 0) {
            this.jsonWriter.propertyName("value");
            JSONUtil.printValue(this.jsonWriter, jsonItemWriter, sqlBind.getBindJSONObject().get("value"));
        }
        // Only modes that return a value get a result property, and a missing value is written as
        // JSON null.
        if (sqlBind.getMode().hasResult()) {
            this.jsonWriter.propertyName("result");
            if (resultDataValue == null) {
                jsonItemWriter.writeValue(null);
            }
            else {
                Object resultObj = null;
                // A failed JDBC conversion is logged and recorded, and it leaves resultObj null,
                // so the value falls through to the DataValue writer below.
                try {
                    resultObj = resultDataValue.getTypedValue(ValueType.JDBC);
                } catch (Throwable t) {
                    sqlDeps.log.fine(t);
                    bindWritingErrors.add(t.getMessage());
                }
                // A returned cursor becomes a nested object. Flushing right after the opening
                // brace keeps it ahead of the raw resultSet text that printResultSet writes.
                if (resultObj instanceof ResultSet) {
                    this.jsonWriter.startObject();
                    this.jsonWriter.flush();
                    printResultSet((ResultSet)resultObj, sqlResult);
                    this.jsonWriter.endObject();
                }
                else {
                    try {
                        jsonItemWriter.writeValue(resultDataValue);
                    }
                    catch (DataTypeMarshallingException dtme) {
                        // A value that cannot be marshalled is written as null, and its message is
                        // added to the errors list.
                        sqlDeps.log.fine(dtme);
                        jsonItemWriter.writeValue(null);
                        bindWritingErrors.add(dtme.getMessage());
                    }
                }
            }
        }
        // errors appears only when at least one conversion failed.
        if (!bindWritingErrors.isEmpty()) {
            this.jsonWriter.propertyName("errors");
            this.jsonWriter.startArray();
            for (final String bindWritingError : bindWritingErrors) {
                this.jsonWriter.value(bindWritingError);
            }
            this.jsonWriter.endArray();
        }
        this.jsonWriter.endObject();
        this.jsonWriter.flush();
    }

    /**
     * Writes the resultSet property name raw, then lets JDBCCollectionResource stream the rows to
     * the response. The pagination state comes from the result, or else a new one is started from
     * the request. Its limit becomes the page size.
     */
    private void printResultSet(ResultSet rs, SQLResult result) throws IOException
    {
        try 
        {
        	this.httpResponse.getWriter().write("\"resultSet\":");
            PaginationState paginationState = result.getPaginationState();
            if (paginationState == null) {
            	paginationState = sqlDeps.pagination.startPagination(httpRequest, getPaginationMetadata());
            }
            
            final JDBCCollectionResource.Builder builder = getJDBCCollectionResourceBuilder(paginationState.limit());        
            if (responseFormat.getResultSetMetaData()) {
            	builder.includeResultSetMetadata(true);
            }
            else {
            	builder.includeResultSetMetadata(false);
            }
            final JDBCCollectionResource jdbcCollectionResource = builder.build();
            jdbcCollectionResource.generate(httpRequest, httpResponse, rs, paginationState);
        }
        finally
        {
        	// Flushed in finally so rows already generated reach the response before any exception
        	// propagates.
        	this.httpResponse.getWriter().flush();
        }
    }

	
	/**
	 * Uses the configured maximum row count with item-offset paging, and is consulted only when
	 * the result has no pagination state of its own.
	 */
	private PaginationMetadata getPaginationMetadata() {
		return new PaginationMetadataImpl(SQLConstants.getMaxRows(sqlDeps.conf), PaginationStrategy.ITEM_OFFSET);
	}
    
    /**
     * The given limit is applied as the page size.
     */
    private JDBCCollectionResource.Builder getJDBCCollectionResourceBuilder(long limit) {
    	// Rows are rendered as plain data, with no hyperlinks, links, item metadata or edit
    	// support.
    	return sqlDeps.resources
				.collection()
				.createHyperLinks(false)
				.hasMetadata(false)
				.ignoreFields(new String[] {RN___, CURRENT_SCN___})
				.includeLinks(false)
				.editable(false)
				.pageSize(limit);
    }

    /**
     * Reports the JVM default time zone ID, such as UTC, inside the env object.
     */
    private void writeEnv() 
    {
        this.jsonWriter.propertyName("env");
        this.jsonWriter.startObject();
        this.jsonWriter.propertyName("defaultTimeZone");
        final String defaultTimeZoneId = TimeZone.getDefault().getID();
        this.jsonWriter.value(defaultTimeZoneId);
        this.jsonWriter.endObject();
    }

    /**
     * For ORDSQUERY the response array is opened later, in endSQLCmd. For SCRIPTRUNNER no begin
     * listeners fire, which mirrors endSQLCmdExecution.
     */
    private void startSQLCmdExecution(ScriptRunnerContext scriptContext, 
            SQLCmd sqlcmd, SQLExecutor.ExecutionType executionType) throws IOException
    {
        if (executionType != SQLExecutor.ExecutionType.ORDSQUERY) 
        {
            startResponse();
        }
        
        if (executionType != SQLExecutor.ExecutionType.SCRIPTRUNNER) 
        {
            CommandRegistry.fireBeginListeners(sqlDeps.conn, scriptContext, sqlcmd.getSQLCommand());
        }
    }

    /**
     * Opens the response array only when the format asks for it; endSQLCmdExecution closes it
     * under the same flag.
     */
    private void startResponse() throws IOException
    {
        if (responseFormat.getResponse()) {
            jsonWriter.propertyName("response");
            jsonWriter.startArray();
            this.jsonWriter.flush();
        }
    }

    private void sqlCmdHeader(SQLCmd sqlCmd, SQLRequest sqlRequest, SQLProcess sqlProcess) 
    {
        // The properties block is written only when at least one of the two maps is non-empty.
        if (!Collections.isEmpty(sqlProcess.getProperties()) || !Collections.isEmpty(sqlRequest.getProperties())) {
            writeProperties(sqlProcess.getProperties(), sqlRequest.getProperties());
        }
        this.jsonWriter.propertyName("statementId");
        this.jsonWriter.value(sqlCmd.getStmtCount());

        if (responseFormat.getStatementInformation()) {        
            jsonWriter.propertyName("statementType");
            jsonWriter.value(getStatementType(sqlCmd.getSQLCommand()));
        
            this.jsonWriter.propertyName("statementPos");
            if (sqlCmd.getSQLCommand() == null) {
                this.jsonWriter.value("unknown");
            } else {
                final int start_line = sqlCmd.getSQLCommand().getStartLine();
                final int end_line = sqlCmd.getSQLCommand().getEndLine();
                this.jsonWriter.startObject();
                this.jsonWriter.propertyName("startLine");
                this.jsonWriter.value(start_line + 1);
                this.jsonWriter.propertyName("endLine");
                this.jsonWriter.value(end_line + 1);
                this.jsonWriter.endObject();
            }
        }
        
        if (responseFormat.getStatementText()) {
            // Batch commands list each statement's text in an array; any other command gives its
            // original SQL as one string.
            if (sqlCmd.getSQLCommand().getBatchStatements() != null) {
                final List<String> stmts = sqlCmd.getSQLCommand().getBatchStatements();
                jsonWriter.propertyName("statementText");
                jsonWriter.startArray();
                for (final String stmt : stmts) {
                    jsonWriter.value(stmt);
                }
                jsonWriter.endArray();
            }
            else {
                jsonWriter.property("statementText", sqlCmd.getSQLCommand().getSQLOrig());
            }
        }
    }
    
    /**
     * Nests process properties under statement and request properties under query. A null map
     * still yields an empty object.
     */
    private void writeProperties(Map<String, Object> sqlProcessProperties, Map<String, Object> sqlRequestProperties) 
    {
        this.jsonWriter.propertyName("properties");
        
        this.jsonWriter.startObject();
        this.jsonWriter.propertyName("statement");
        
        this.jsonWriter.startObject();
        writeProperties(sqlProcessProperties);
        this.jsonWriter.endObject();
        
        this.jsonWriter.propertyName("query");
        this.jsonWriter.startObject();
        writeProperties(sqlRequestProperties);
        this.jsonWriter.endObject();
        this.jsonWriter.endObject();
    }

    /**
     * A SQLException from a value is logged at fine and stops the remaining keys, but the caller
     * still closes the enclosing object.
     */
    private void writeProperties(Map<String, Object> properties) 
    {
        if (properties != null)
        {
            try
            {
                final UriRequest uriRequest = UriRequest.uriRequest(this.httpRequest);
                final JSONItemWriter jsonItemWriter = new JSONItemWriter(sqlDeps, uriRequest, this.jsonWriter, null);
                for (final String key : properties.keySet())
                {
                    this.jsonWriter.propertyName(key);
                    jsonItemWriter.writeValue(properties.get(key));
                }
            }
            catch (SQLException e)
            {
                sqlDeps.log.fine(e);
            }
        }
    }
    
    /**
     * Falls back to OTHER when there is no command, and otherwise uses the command's readable
     * type.
     */
    private String getStatementType(ISQLCommand sqlcmd)
    {
        if (sqlcmd == null)
        {
            return OTHER;
        }
        else
        {
            return sqlcmd.getReadableType();
        }
    }
}
