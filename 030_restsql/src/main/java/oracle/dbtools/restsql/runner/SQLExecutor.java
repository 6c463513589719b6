/*
 * Runs a parsed REST-enabled SQL script against one database connection and streams each
 * statement's outcome through a SQLResponseWriter. executeScript builds a single
 * ScriptRunnerContext that is shared by every process, request and command, so binds, substitution
 * variables and SQL*Plus variables set by earlier statements stay visible to later ones. Each
 * request becomes either one synthetic batch command or a sequence of parsed commands. processCmd
 * picks one of three execution paths per command (JDBC call, paginated query or script runner) and
 * wraps the outcome in an SQLResult. Writer start/end calls bracket each script, process and
 * command, and each result is closed after its end call.
 */
package oracle.dbtools.restsql.runner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.oracle.sql.BLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CLOB;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.Substitution;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLCmdImpl;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.SQLResultImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.util.BindUtil;
import oracle.dbtools.restsql.util.binds.BatchDataValueBindConverter;
import oracle.dbtools.restsql.util.binds.CommonBindConverter;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;

import org.apache.commons.io.output.NullOutputStream;

public class SQLExecutor {

  public SQLExecutor(SQLDependencies sqlDeps) {
    this.sqlDeps = sqlDeps;
  }

  /**
   * When the response format disables responses, only the script runner's own output goes to a
   * null stream; the writer still receives every start and end call and writes through its own
   * stream.
   */
  public void executeScript(Script script, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    OutputStream out = writer.getOut();
    if (!script.getResponseFormat().getResponse()) {
      out = NullOutputStream.NULL_OUTPUT_STREAM;
    }
    ScriptRunnerContext context = setupScriptContext(out);
    try {
      writer.startScript(script);
      for (SQLProcess sqlProcess : script) {
        executeSQLProcess( sqlProcess, context, writer, httpRequest, httpResponse);
      }
    } finally {
      // Runs even when a process throws, so cached command state tied to this connection and
      // context is cleared; endScript below is reached only when no exception escaped.
      CommandRegistry.clearCaches(sqlDeps.conn, context);
    }
    writer.endScript(script);
  }

  /**
   * Batch requests go through one synthetic batch command; other requests run only when they carry
   * at least one SQL string, so empty requests are skipped. The output is flushed in the finally
   * block on both success and failure.
   */
  void executeSQLProcess(SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    try {
      writer.startSQLProcess();
      for (SQLRequest sqlReq : sqlProcess) {
        if (sqlReq.getRequestType() == SQLRequest.RequestType.BATCH) {
          executeSQLRequestBatchStatements(sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
        } else {
          if (sqlReq.getSQLs().size() > 0) {
            executeSQLRequestsScript(sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
          }
        }
      }
      writer.endSQLProcess();
    } catch (IOException ioe) {
      handleTopErrors(ioe);
    } finally {
      writer.getOut().flush();
    }
  }

  private void executeSQLRequestBatchStatements(SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws IOException {
    // A synthetic command typed as SQL DML carries all of the request's SQL strings as batch
    // statements, with empty original and modified SQL. In getExecutionType it is not SQL*Plus,
    // not a query and not JDBC, and its request is BATCH, so it always reaches the script runner.
    ISQLCommand sqlCommand = new SQLCommand(SQLCommand.StmtType.G_C_SQL, SQLCommand.StmtSubType.G_S_INSERT, SQLCommand.StmtResultType.G_R_DML, true, Restricted.Level.NONE);
    sqlCommand.setBatchStatements(sqlReq.getSQLs());
    sqlCommand.setSQLOrig("");
    sqlCommand.setModifiedSQL("");
    SQLCmd sqlCmd = new SQLCmdImpl.Builder(sqlCommand).stmtCount(1).build();
    processCmd(sqlCmd, sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
  }

  private void executeSQLRequestsScript(SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws IOException {
    // Only the first SQL string is parsed; that one string may hold several statements, and the
    // parser yields them one at a time.
    String script = sqlReq.getSQLs().get(0);
    ScriptParser parser = getScriptParser(script);
    ISQLCommand sqlCommand = null;
    int stmtCount = 0;
    // stmtCount is the 1-based position of the command in the script and is passed to the writer
    // through the SQLCmd.
    while ((sqlCommand = parser.next()) != null) {
      stmtCount++;
      SQLCmd sqlCmd = new SQLCmdImpl.Builder(sqlCommand).stmtCount(stmtCount).build();
      processCmd(sqlCmd, sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
      // Stops the remaining statements once the shared context reports that it has exited.
      if (context.getExited()) {
        break;
      }
    }
  }

  private void processCmd(SQLCmd sqlcmd, SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws IOException {
    ((JSONWrapBufferedOutputStream) scriptContext.getOutputStream()).newStmt();
    // Cleared so that DML counts from the previous command are not reported for this one.
    scriptContext.setDMLResult(null);
    SQLResult result = null;
    ExecutionType executionType = ExecutionType.SCRIPTRUNNER;
    try {
      try {
        String sql = sqlcmd.getSQLCommand().getModifiedSQL();
        // The rewrite is done only when the request carries binds, and it is stored back into the
        // command so that every execution path reads the rewritten SQL.
        if (sqlReq.getBinds().size() > 0) {
          sql = BindUtil.changeBindByIndexToBindByName(sql);
          sqlcmd.getSQLCommand().setModifiedSQL(sql);
        }
        executionType = getExecutionType(sqlcmd.getSQLCommand(), sqlReq);
        writer.startSQLCmd(sqlcmd, sqlReq, sqlProcess, scriptContext, executionType);
        switch (executionType) {
          case ORDSCALL :
            result = ordsJDBCCall(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
            break;
          case ORDSQUERY :
            result = ordsQuery(sqlcmd, sqlReq, scriptContext, httpRequest);
            break;
          case SCRIPTRUNNER :
            result = scriptRunner(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
            break;
          default :
            result = scriptRunner(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
        }
      }
      catch (Exception e) {
        // Any exception, including one from startSQLCmd, becomes a failed result, so endSQLCmd
        // always receives an SQLResult to report.
        result = new SQLResultImpl.Builder().throwable(e).build();
      }
      finally {
        writer.endSQLCmd(sqlcmd, result, sqlReq, scriptContext, httpRequest, executionType);
      }
    }
    finally {
      // The result is closed only after the writer has consumed it in endSQLCmd; bind values are
      // closed after that.
      Closeables.close(result);
      closeBinds(sqlReq, result, scriptContext);
    }
  }

  /**
   * For each request bind, the final value is taken from the call results when the JDBC call path
   * produced them, otherwise from the context's variable map under the upper-cased name. A value
   * whose JDBC form is AutoCloseable is closed. Failures are logged at fine level and do not stop
   * the loop.
   */
  private void closeBinds(SQLRequest sqlRequest, SQLResult sqlResult, ScriptRunnerContext scriptContext) {
    DataValue resultDataValue = null;
    for (SQLBind sqlBind : sqlRequest.getBinds()) {
      try {
        if (sqlResult.getCallResult() != null) {
          resultDataValue = (DataValue) sqlResult.getCallResult().get(sqlBind.getName());
        } else if (scriptContext.getVarMap() != null) {
          Bind bind = (Bind) scriptContext.getVarMap().get(sqlBind.getName().toUpperCase());
          resultDataValue = null;
          if (bind != null) {
            resultDataValue = bind.getDataValue();
          }
        }
        if (resultDataValue != null) {
          Object resultObj = resultDataValue.getTypedValue(ValueType.JDBC);
          if (resultObj instanceof AutoCloseable) {
            Closeables.close(resultObj);
          }
        }
      } catch (Throwable t) {
        sqlDeps.log.fine(t);
      }
    }
  }

  /**
   * The checks run in order and the first match wins. A SQL*Plus command always uses the script
   * runner, and a query uses ORDSQUERY even under JDBC emulation. A bind whose type needs a
   * connection, other than BLOB or CLOB, forces ORDSCALL. Batch requests are checked before that
   * and keep the script runner.
   */
  private ExecutionType getExecutionType(ISQLCommand sqlcmd, SQLRequest sqlReq) {
    ExecutionType executionType = ExecutionType.SCRIPTRUNNER;
    if (sqlcmd.getStmtType() == SQLCommand.StmtType.G_C_SQLPLUS) {
      executionType = ExecutionType.SCRIPTRUNNER;
    } else if (sqlcmd.getResultsType() == SQLCommand.StmtResultType.G_R_QUERY) {
      executionType = ExecutionType.ORDSQUERY;
    } else if (sqlcmd.getStmtType() == SQLCommand.StmtType.G_C_JDBC) {
      executionType = ExecutionType.ORDSCALL;
    } else if (hasBatchStatements(sqlReq)) {
      executionType = ExecutionType.SCRIPTRUNNER;
    } else if (hasComplexDataValues(sqlReq.getBinds())) {
      executionType = ExecutionType.ORDSCALL;
    } else if (sqlReq.getEmulateType() == SQLRequest.EmulateType.JDBC) {
      executionType = ExecutionType.ORDSCALL;
    } else {
      executionType = ExecutionType.SCRIPTRUNNER;
    }
    return executionType;
  }

  private boolean hasBatchStatements(SQLRequest sqlReq) {
    if (sqlReq.getRequestType() == SQLRequest.RequestType.BATCH) {
      return true;
    }
    return false;
  }

  /**
   * A new ScriptRunner is created for each command, but it shares the context. Binds and
   * substitution variables are installed into that context first, so they stay there for later
   * commands. DML counts are read back from the context after the run, and any Throwable becomes a
   * failed result.
   */
  private SQLResult scriptRunner(SQLCmd sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      throws IOException {
    SQLResult result = null;
    try {
      ScriptRunner runner = new ScriptRunner(sqlDeps.conn, scriptContext.getOutputStream(), scriptContext);
      addBindsToScriptRunnerContext(scriptContext, sqlReq);
      addSubstitutionToScriptRunnerContext(scriptContext, sqlReq);
      runner.run(sqlcmd.getSQLCommand());
      int dmlResults[] = scriptContext.getDMLResult();
      result = new SQLResultImpl.Builder().dmlResults(dmlResults).resultState(SQLResultImpl.ResultState.SUCCESSFUL).build();
    }
    catch (Throwable t) {
      result = new SQLResultImpl.Builder().throwable(t).build();
    }
    return result;
  }

  private void addSubstitutionToScriptRunnerContext(ScriptRunnerContext scriptContext, SQLRequest sqlReq) {
    // Names are upper-cased before storing, so "foo" and "FOO" share one entry and the later value
    // wins.
    for (SQLSubVariable subVar : sqlReq.getSubVars()) {
      scriptContext.getMap().put(subVar.getName().toUpperCase(), subVar.getValue());
    }
  }

  /**
   * Substitution is applied to the command before its modified SQL is read. Declared binds become
   * statement parameters. Limit and offset travel as a PaginationContext attribute on a modified
   * copy of the request. The cast requires an ImmutableHttpServletRequest. The query and its
   * result set are handed to the result, which processCmd closes once the writer is done.
   */
  public SQLResult ordsQuery(SQLCmd sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest) throws ServletException, IOException, SQLException {
    SQLResult result = null;
    BindableQuery query = null;
    ResultSet rs = null;
    substitution(sqlcmd.getSQLCommand(), scriptContext);
    try {
      String sql = procesSCN(sqlReq, sqlcmd.getSQLCommand().getModifiedSQL());
      Statement.Builder b = sqlDeps.stmts.query().append(sql);
      for (SQLBind bind : sqlReq.getBinds()) {
        b.parameter(bind.getName(), bind.getDataType(), bind.getAccess());
      }
      PaginationContext pc =
          new SQLPaginationContext.Builder()
          .limit(sqlReq.getLimit().longValue())
          .itemOffset(sqlReq.getOffset().longValue())
          .build();
      ImmutableHttpServletRequest httpReq = (ImmutableHttpServletRequest) httpRequest;
      ImmutableHttpServletRequest request =
          httpReq.modify().addAttribute(PaginationContext.class.getName(), pc).build();
      Statement stmt = b.build();
      PaginationMetadata pm = null;
      boolean isOracleConnection = ConnectionType.ORACLE.matches(sqlDeps.conn);
      // Request pagination metadata is used only on an Oracle connection when a limit or an offset
      // was given; every other case runs unpaginated.
      if ( isOracleConnection && (sqlReq.getLimit()!= SQLRequest.NOLIMIT || sqlReq.getOffset() != SQLRequest.NOOFFSET)) {
        pm = sqlReq.getPaginationMetadata();
      } else {
        pm = PaginationMetadata.NOT_PAGINATED;
      }
      PaginationState state = null;
      stmt = sqlDeps.pagination.paginate(stmt, pm);
      state = sqlDeps.pagination.startPagination((HttpServletRequest) request, pm);
      query = sqlDeps.jdbc.query(sqlDeps.conn, stmt);
      query.bind(getAllBindsAndValues(sqlReq, scriptContext,httpRequest) );
      rs = query.executeQuery();
      result = new SQLResultImpl.Builder().resultOwner(query).resultSet(rs).paginationState(state).build() ;
    }
    catch (Throwable t) {
      // A failure still records the query and any result set already opened, so closing the result
      // can release them.
      result = new SQLResultImpl.Builder().resultOwner(query).resultSet(rs).throwable(t).build();
    }
    return result;
  }

  /**
   * A substitution failure is logged as a warning and does not stop execution; the command keeps
   * whatever SQL it had.
   */
  private void substitution(ISQLCommand sqlcmd, ScriptRunnerContext scriptContext) {
    try {
      Substitution sub = new Substitution(scriptContext);
      sub.replaceSubstitution(sqlcmd);
    }
    catch (Substitution.SubstitutionException se) {
      sqlDeps.log.warning("problem using substitution");
      sqlDeps.log.warning(se);
    }
  }

  /**
   * SQL*Plus variables from the context seed the bind map, and request binds override them on
   * equal keys. With batch binds, each converted row map is bound and queued with batch() instead,
   * and SQL*Plus variables are not bound. When the request has no binds, nothing is bound at all.
   */
  private SQLResult ordsJDBCCall(SQLCmd sqlCmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      throws ServletException, IOException, SQLException {
    SQLResult sqlResult = null;
    BindableCall call = null;
    BindableCallResults result = null;
    try {
      Statement.Builder b = sqlDeps.stmts.jdbc().append(sqlCmd.getSQLCommand().getModifiedSQL());
      for (SQLBind bind : sqlReq.getBinds()) {
        b.parameter(bind.getName(), bind.getDataType(), bind.getAccess());
      }
      Statement stmt = b.build();
      call = sqlDeps.jdbc.call(sqlDeps.conn, stmt);

      Map<String, Object> allBinds = new HashMap<String, Object>();
      allBinds.putAll(getSQLPlusVarBinds(scriptContext));

      if (sqlReq.getBinds().size() > 0) {
        if (BindUtil.hasBatchBinds(sqlReq)) {
          List<Map<String, DataValue>> maps = new BatchDataValueBindConverter(sqlReq.getBinds()).convertToMaps();
          for (Map<String, DataValue> map : maps) {
            call.bind(map);
            call.batch();
          }
        } else {
          allBinds.putAll(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());
          call.bind(allBinds);
        }
      }
      result = call.execute();
      sqlResult = new SQLResultImpl.Builder().resultOwner(call).callResults(result).build();
    }
    catch (Throwable t) {
      sqlResult = new SQLResultImpl.Builder().resultOwner(call).callResults(result).throwable(t).build();
    }
    return sqlResult;
  }

  /**
   * Output is wrapped in a buffered stream and the context runs with JSON output, substitution on,
   * verify off and restricted level R4. The encoding and ResultSetFormatter limits are set through
   * static calls, not on this context. The connection is attached last, so the context is complete
   * before it is returned.
   */
  private ScriptRunnerContext setupScriptContext(OutputStream out) throws IOException {
    ScriptRunnerContext scriptContext = new ScriptRunnerContext();
    BufferedOutputStream bos = new BufferedOutputStream(out);
    ScriptRunnerContext.setOutputEncoding(UTF_8);

    scriptContext.setVerify(false);
    scriptContext.putProperty("script.runner.using.systemout", true);
    scriptContext.setSubstitutionOn(true);
    scriptContext.setJSONOutput(true);
    scriptContext.setRestrictedLevel(RunnerRestrictedLevel.Level.R4);
    scriptContext.consumerRuning(true);
    scriptContext.setOutputStreamWrapper(bos);
    scriptContext.putProperty("sqlplus.classic.mode", Boolean.FALSE);
    ResultSetFormatter.setMaxLines(Integer.MAX_VALUE);
    ResultSetFormatter.setMaxRows(Integer.MAX_VALUE);
    scriptContext.setCurrentConnection(sqlDeps.conn);
    return scriptContext;
  }

  private ScriptParser getScriptParser(String statement_text) throws IOException {
    // The text is encoded to UTF-8 bytes and read back with the same charset, so every character
    // reaches the parser unchanged.
    InputStream in = new ByteArrayInputStream(statement_text.getBytes(StandardCharsets.UTF_8));
    return new ScriptParser(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  /**
   * Request binds take precedence over SQL*Plus variables, which are added only under keys not
   * already present. Pagination parameters are put last and override both. For offset 0 and limit
   * 25, ROW_OFFSET is 0+1=1 and ROW_COUNT is 0+1+25+1=27.
   */
  private Map<String, Object> getAllBindsAndValues(SQLRequest sqlReq, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest) {
    Map<String, Object> allBinds = new HashMap<String, Object>();
    if (sqlReq.getBinds().size() > 0) {
      allBinds.putAll(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());
    }
    Map<String, Object> sqlplusBinds = getSQLPlusVarBinds(scriptContext);
    for (String key : sqlplusBinds.keySet()) {
      if (!allBinds.containsKey(key)) {
        allBinds.put(key, sqlplusBinds.get(key));
      }
    }
    Map<String, Object> params = sqlDeps.pagination.paginationParameters(sqlReq.getPaginationMetadata(), httpRequest);
    ImplicitParameter.ROW_OFFSET.asParameter().bind(params,  (sqlReq.getOffset().longValue() + 1));
    ImplicitParameter.ROW_COUNT.asParameter().bind(params, (sqlReq.getOffset().longValue() + 1 + sqlReq.getLimit().longValue() + 1));
    allBinds.putAll(params);
    return allBinds;
  }

  private String procesSCN(SQLRequest sqlReq, String sql) {
    return sql;
  }

  private void addBindsToScriptRunnerContext(ScriptRunnerContext scriptContext, SQLRequest sqlReq) {
    // With batch binds, only binds marked BATCH are converted into per-name value lists for the
    // batch map. Otherwise, all binds become the context's variable map. A null conversion result
    // leaves the context untouched.
    if (BindUtil.hasBatchBinds(sqlReq)) {
      Map<String, List<DataValue>> batchList = new BatchDataValueBindConverter(sqlReq.getBinds( SQLBind.BindProcess.BATCH)).convertToMap();
      if (batchList != null) {
        scriptContext.setBatchVarMap(batchList);
      }
    } else if (sqlReq.getBinds().size() > 0) {
      Map<String, Bind> varMap = new CommonBindConverter(sqlReq.getBinds()).convertToMap();
      if (varMap != null) {
        scriptContext.setVarMap(varMap);
      }
    }
  }

  /**
   * Rethrows the exception unchanged, so an IOException from a process propagates out of
   * executeScript.
   */
  private void handleTopErrors(IOException exception) throws IOException {
    throw exception;
  }

  /**
   * Keys are lower-cased to match request bind names. Values typed NUMBER are parsed as
   * BigDecimal, so decimal and large values are kept. Untyped binds pass their
   * DataValue.
   */
  private Map<String, Object> getSQLPlusVarBinds(ScriptRunnerContext scriptContext) {
    Map<String, Object> params = new HashMap<String, Object>();
    // The variable map must not be null here, because its key set is iterated directly.
    Map<String, Bind> varBinds = scriptContext.getVarMap();
    for (String varName : varBinds.keySet()) {
      Bind bind = varBinds.get(varName);
      String value = bind.getValue();
      String type = bind.getType();
      String bindKey = varName.toLowerCase();
      if (type == null) {
        params.put(bindKey, bind.getDataValue());
      } else if (type.equalsIgnoreCase("NUMBER")) {
        // A NUMBER value that does not parse, such as "abc", throws NumberFormatException; both
        // callers catch it and report a failed result.
        params.put(bindKey, new BigDecimal(value));
      } else {
        params.put(bindKey, value);
      }
    }
    return params;
  }

  /**
   * Returns true at the first bind whose data type needs a connection to build its value, with
   * BLOB and CLOB excluded. An empty list gives false.
   */
  private boolean hasComplexDataValues(List<SQLBind> binds) {
    for (SQLBind sqlBind : binds) {
      if (sqlBind.getDataType().requiresConnection()
          && !(sqlBind.getDataType() instanceof BLOB)
          && !(sqlBind.getDataType() instanceof CLOB)
      ) {
        return true;
      }
    }
    return false;
  }

  /**
   * ORDSCALL runs through a JDBC call with bind and batch support, ORDSQUERY through a paginated
   * query, and SCRIPTRUNNER through the shared script runner context.
   */
  public static enum ExecutionType {
    ORDSCALL, ORDSQUERY, SCRIPTRUNNER
  }

  /**
   * Supplies the one connection, statement builders, JDBC factory, pagination service and log that
   * every command in a script shares.
   */
  private final SQLDependencies sqlDeps;
  static final String UTF_8 = "UTF-8";
  static final boolean SCN_ENABLED = false;

}
