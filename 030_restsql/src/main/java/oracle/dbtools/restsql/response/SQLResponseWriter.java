/*
 * Callbacks that render a script's response. The script, each statement group and each statement
 * get paired start and end calls, and an implementation writes its output between them.
 */
package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.runner.SQLExecutor;

public interface SQLResponseWriter {
  void startScript(Script script) throws IOException;
  void endScript(Script script) throws IOException;
  void startSQLProcess() throws IOException;
  void endSQLProcess() throws IOException;
  void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, 
      SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException;
  /**
   * Receives the result and the execution type, so an implementation can vary its output order by
   * how the statement ran.
   */
  void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest,
          SQLExecutor.ExecutionType executionType) throws IOException;

  OutputStream getOut() throws IOException;

}
