/*
 * Runs toolkit calls on one database connection, taken once when the agent is built, so the
 * environment init sets and the page renderResponse reads belong to the same session. init binds
 * the request's headers as the CGI environment. renderResponse fetches the buffered page, splits
 * it into header lines and body at the first blank line, and writes both to the servlet response.
 */
package oracle.dbtools.rest.owa;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.apex.OWAStatement;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * Runs the PL/SQL web toolkit for a request: {@link #init} sets up the CGI environment of the
 * request in the database session, {@link #renderResponse} writes the page the PL/SQL produced.
 */
@Provides
public class OracleWebAgent {

  private final Log log;
  private final Connection conn;
  private final JDBCStatements jdbc;
  private final IOStreams streams;
  private final boolean trace;

  @Inject
  public OracleWebAgent(Log log, ResourceGeneratorConnections connections, JDBCStatements jdbc, IOStreams streams,
      @Named("owa.trace.sql") boolean trace) {
    this.log = log;
    this.conn = connections.getConnection();
    this.jdbc = jdbc;
    this.streams = streams;
    this.trace = trace;
  }

  /**
   * Whether the toolkit can be used: only connections to the maker's database have it.
   */
  public boolean available() {
    return ConnectionType.ORACLE.matches(conn);
  }

  public void init(HttpServletRequest request) throws SQLException {
    // Headers are collected from the request together with the connection's database user name.
    OWA.Headers hdrs = new OWAHeaders(conn.getMetaData().getUserName(), null).getHeaders(request);
    Map<String, Object> params = new HashMap<>();
    // The headers are bound as a count plus parallel name and value arrays; index i of each array
    // belongs to one header.
    params.put("num_headers", hdrs.getSize());
    params.put("header_names", hdrs.getNames());
    params.put("header_values", hdrs.getValues());
    // With owa.trace.sql on, the statement text and the bound values are logged before the call.
    if (trace) {
      log.info(OWAStatement.INIT.text() + " " + params);
    }
    try (BindableCall init = jdbc.call(conn, OWAStatement.INIT.stmt())) {
      init.bind(params);
      init.execute();
    }
  }

  /**
   * Writes the page: its header lines (up to the first blank line) as response headers, a
   * <code>Status</code> line as the response status, then the body or the downloaded file.
   *
   * @return false when the PL/SQL produced no output
   */
  public boolean renderResponse(HttpServletResponse response) throws SQLException, IOException {
    try (BindableCall page = jdbc.call(conn, OWAStatement.GET_PAGE.stmt())) {
      page.bind(Collections.emptyMap());
      BindableCallResults results = page.execute();
      // A large page comes back as a character stream and a short one as text; the stream is read
      // whole when present.
      Reader lob = (Reader) results.get("lob");
      String text = lob != null ? streams.asString(lob) : (String) results.get("text");
      if (trace) {
        log.info(OWAStatement.GET_PAGE.text());
      }
      // Null or empty output returns false and writes nothing, leaving the response to the caller.
      if (text == null || text.isEmpty()) {
        return false;
      }
      // The head ends at whichever blank line comes first, LF or CRLF. For "Status: 404\n\nNot
      // found" the head is "Status: 404" and the body is "Not found".
      int end = text.indexOf("\n\n");
      int crlfEnd = text.indexOf("\r\n\r\n");
      if (end == -1 || (crlfEnd != -1 && crlfEnd < end)) {
        end = crlfEnd;
      }
      // When there is no blank line, the whole text is head and the body is empty.
      String head = end == -1 ? text : text.substring(0, end);
      String body = end == -1 ? "" : text.substring(end).replaceFirst("^\\r?\\n\\r?\\n", "");
      for (String line : head.split("\\r?\\n")) {
        // Lines without a colon are skipped. The name and value are split at the first colon only
        // and trimmed, so a value may itself contain colons.
        int colon = line.indexOf(':');
        if (colon != -1) {
          String name = line.substring(0, colon).trim();
          String value = line.substring(colon + 1).trim();
          if ("Status".equalsIgnoreCase(name)) {
            response.setStatus(HttpStatusCode.statusCode(value));
          } else {
            response.addHeader(name, value);
          }
        }
      }
      // Status and headers are set above, before anything is written, because writing output can
      // commit the response.
      if ("TRUE".equals(results.get("is_file")) && "B".equals(results.get("doc_info"))) {
        // A file stored as a BLOB is streamed from a second call instead of the text body.
        try (BindableCall download = jdbc.call(conn, OWAStatement.DOWNLOAD_BLOB.stmt())) {
          download.bind(Collections.emptyMap());
          try (InputStream content = (InputStream) download.execute().get("content")) {
            streams.copy(content, response.getOutputStream());
          }
        }
      } else {
        response.getWriter().write(body);
      }
      return true;
    }
  }
}
