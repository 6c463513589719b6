/*
 * Serves the REST-enabled SQL endpoint: GET reports the database product name and version as JSON,
 * and POST parses a script from the body, runs it and streams the results as JSON. The service
 * override gates every HTTP method on the restEnabledSql.active setting, throwing a
 * service-unavailable error when it is off. A POST passes through validateRequest and then
 * executePOST. executePOST picks a recognizer by content type, checks the parsed script, and hands
 * it with a JSONSQLWriter to a SQLExecutor. Any failure while parsing the body becomes a
 * parse-script bad-request error.
 */
package oracle.dbtools.restsql;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * This servlet serves SQL requests contained in the body of an HTTP POST request, with a content type of
 * application/sql or application/json.
 */

@Dispatches(@PathTemplate(value = "/_/sql", transport = TransportPolicy.SECURE))
@Provides
@Accepts({ "application/sql", "application/json" })
public class SQLServlet extends HttpServlet {

  private static final long serialVersionUID = -3850591690081091221L;

  public static final TranslatableMessage ERROR_CONTENT_TYPE_NOT_ACCEPTED =
      new TranslatableMessage("ContentTypeNotAccepted");

  private final SQLDependencies sqlDeps;
  
  private final boolean active;
  
  @Inject
  SQLServlet(SQLDependencies sqlDeps) {
    this.sqlDeps = sqlDeps;
    // Reads restEnabledSql.active, defaulting to "false" when unset, and converts it to a Boolean;
    // it is read only here, so a later configuration change does not reach this servlet instance.
    this.active = (Boolean) PrimitiveTypes.valueOf(sqlDeps.conf.get( "restEnabledSql.active", "false") , Boolean.class);
  }

  @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    try {
      DatabaseMetaData metadata = sqlDeps.conn.getMetaData();
      // The response is one object with four properties; the two name and version strings are
      // written by property(), while the major and minor versions go through value() as numbers.
      JSONStreams jsonStreams = new JSONStreamsProvider();

      JSONWriter jsonWriter = jsonStreams.jsonWriter(resp.getOutputStream());
      jsonWriter.startObject();
      jsonWriter.property("database_product_name", metadata.getDatabaseProductName());
      jsonWriter.property("database_product_version", metadata.getDatabaseProductVersion());
      jsonWriter.propertyName("database_major_version");
      jsonWriter.value(metadata.getDatabaseMajorVersion());
      jsonWriter.propertyName("database_minor_version");
      jsonWriter.value(metadata.getDatabaseMinorVersion());
      jsonWriter.endObject();
      jsonWriter.flush();
    } catch (SQLException e) {
      // A metadata failure means the connection cannot answer, so it is reported as service
      // unavailable rather than as a bad request.
      throw new ServiceUnavailableException(e);
    }
  }

  @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    validateRequest(req);
    resp.getWriter();
    sqlDeps.log.fine("restsql POST requested with contentType=" + req.getContentType() );
    executePOST(req, resp);
  }
  
  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // service runs before the doGet/doPost dispatch, so a disabled endpoint rejects every method
    // with the same error.
    if (!active) {
      sqlDeps.log.warning("restsql service not active");
      throw new SQLServletDisabledException();
    } else {
      super.service(req, resp);
    }
      
  }

  private void executePOST(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, BadRequestException {

    Script script = null;
    InputRecognizer inputRecognizer = null;

    // The reader is closed by try-with-resources, and catching Throwable turns any recognizer
    // failure, including runtime errors, into a parse-script bad request; contentType is non-null
    // here only because validateRequest already rejected a missing one.
    try (BufferedReader requestBody = httpRequest.getReader();) {
      String contentType = httpRequest.getContentType();
      // A prefix match lets "application/json; charset=UTF-8" still select JSON; any other
      // accepted type is read as plain SQL text.
      if (contentType.startsWith(JSON_CONTENT_TYPE)) {
        inputRecognizer = new JSONRecognizer(requestBody, sqlDeps, httpRequest, false);
      } else {
        inputRecognizer = new TextRecognizer(requestBody, sqlDeps);
      }
      script = inputRecognizer.getScript();
    } catch (Throwable t) {
      throw new SQLServletParseScriptException(t);
    }

    validateScript(httpRequest.getContentType(), script);

    // The content type is set before the writer is created and the script runs, so it is in place
    // before any output is written.
    httpResponse.setContentType(JSON_CONTENT_TYPE);

    SQLResponseWriter writer =
        new JSONSQLWriter(httpRequest, httpResponse, sqlDeps, script.getResponseFormat());

    SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);

    sqlDeps.log.finest("restsql attempt to execute script");
    sqlExecutor.executeScript(script, writer, httpRequest, httpResponse);
    sqlDeps.log.finest("restsql script executed");
  }

  /**
   * Checks the request to make sure we can process it safely.
   *
   * @param req
   * @throws BadRequestException
   */
  private void validateRequest(HttpServletRequest req) throws BadRequestException {
    try {
      // A missing body maps to REQUEST_BODY_MISSING, and an IOException while opening it maps to
      // ERROR_READING_REQUEST_BODY, which SQLServletError gives an internal-server-error code.
      if (req.getReader() == null) {
        throw new SQLServletBadRequestException(SQLServletError.REQUEST_BODY_MISSING);
      }
    } catch (IOException ioe) {
      throw new SQLServletBadRequestException(SQLServletError.ERROR_READING_REQUEST_BODY, ioe);
    }
    // executePOST and validateScript call startsWith on the content type, so a null one must be
    // rejected here first.
    if (req.getContentType() == null) {
      throw new SQLServletBadRequestException(SQLServletError.CONTENT_TYPE_MISSING);
    }
    long reqSize = req.getContentLength();
  }

  private void validateScript(String contentType, Script script) throws BadRequestException {
    if (contentType.startsWith(JSON_CONTENT_TYPE)) {}
    // For application/sql, every SQL string in every request of every process is checked; one
    // whose trimmed text begins with "{" is rejected. For example, a body of
    // {"statementText":"select 1"} sent as application/sql fails with SQL_SCRIPT_STARTS_WITH_JSON
    // instead of being run as SQL.
    if (contentType.startsWith(SQL_CONTENT_TYPE)) {
      for (SQLProcess p : script) {
        for (SQLRequest r : p) {
          for (String sql : r.getSQLs()) {
            if (sql.trim().startsWith("{")) {
              throw new SQLServletBadRequestException(SQLServletError.SQL_SCRIPT_STARTS_WITH_JSON);
            }
          }
        }
      }
    }
  }

  // Both media types come from ContentTypes and are compared against the request header only by
  // prefix.
  private static final String JSON_CONTENT_TYPE = ContentTypes.JSON.mediaType();
  private static final String SQL_CONTENT_TYPE = ContentTypes.SQL.mediaType();

}
