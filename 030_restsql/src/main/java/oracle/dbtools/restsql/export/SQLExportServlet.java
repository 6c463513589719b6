/*
 * Handles a POST by reading the JSON body into a one-request script, choosing a formatter from
 * that request's export details, and letting SQLExecutor stream the query rows through
 * ExportSQLWriter into the response. The content type and charset are set before the output stream
 * is taken, and for JSON the rows are wrapped in an items array written around the execution.
 * Posting requires the ResourceModules privilege.
 */
package oracle.dbtools.restsql.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.raptor.format.DelimitedFormatter;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.JSONFormatter;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ExportDetails;
import oracle.dbtools.rest.script.model.ExportDetailsImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.ExportSQLWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * Exports the rows of the queries in an application/json request (as REST-enabled SQL takes it)
 * in the format its {@code formatDetails} give: delimited text (CSV, the default) or JSON. Every
 * row is exported unless the request gives a limit. Enabled with REST-enabled SQL. Nothing in the
 * program names its route, so none is given and it is not dispatched.
 */
@Provides
@Accepts("application/json")
@EnabledBy("restEnabledSql.active")
public class SQLExportServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Injected services; the same instance goes to the recognizer, the writer and the executor.
   */
  private final SQLDependencies sqlDeps;

  @Inject
  SQLExportServlet(SQLDependencies sqlDeps) {
    this.sqlDeps = sqlDeps;
  }

  @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    final Script script;
    try {
      // The reader decodes the body with the request's character encoding, and the recognizer
      // consumes it in full before anything is written.
      script = new JSONRecognizer(req.getReader(), sqlDeps, req, true).getScript();
    } catch (InputRecognitionException e) {
      // An unreadable or malformed body is reported to the client as a bad request.
      throw new BadRequestException(e);
    }
    // JSONRecognizer builds exactly one process holding one request, so the first of each is the
    // request the body described.
    ExportDetails details = script.iterator().next().iterator().next().getExportDetails();
    // A body without a formatDetails object leaves details null, and a default-built set takes its
    // place.
    if (details == null) {
      details = new ExportDetailsImpl.Builder().build();
    }
    // Case is ignored, so "json" and "Json" both pick JSON; any other value, or none, gives
    // delimited output.
    final boolean json = JSON.equalsIgnoreCase(details.format());
    // An encoding name the JVM does not know makes Charset.forName throw an unchecked exception
    // before anything is written.
    final Charset encoding = Charset.forName(details.encoding());
    // For example delimited output in UTF-8 gives text/csv;charset=UTF-8; the charset is the
    // Charset's canonical name, not the text the request gave.
    resp.setContentType((json ? ContentTypes.JSON.mediaType() : CSV_CONTENT_TYPE) + ";charset=" + encoding.name());
    final OutputStream out = resp.getOutputStream();
    final IResultFormatter formatter = json ? new JSONFormatter(out, encoding)
        : new DelimitedFormatter(out, encoding, details.delimiter(), details.leftEnclosure(), details.rightEnclosure(),
            details.header(), details.lineTerminator());
    // The opening of the wrapper must be written before execution so the formatter's rows land
    // inside the items array; it uses the same encoding as the rows.
    if (json) {
      out.write("{\"items\":[".getBytes(encoding));
    }
    new SQLExecutor(sqlDeps).executeScript(script, new ExportSQLWriter(formatter, sqlDeps), req, resp);
    if (json) {
      out.write("]}".getBytes(encoding));
    }
    // Pushes any buffered bytes, including the closing bracket, to the client.
    out.flush();
  }

  private static final String JSON = "JSON";
  private static final String CSV_CONTENT_TYPE = "text/csv";
}
