/*
 * Example GET handler for "_/examples/greeting?who={name}" that runs the same greeting query over
 * two connections, the tenant connection and the metadata connection. It returns both results as
 * one JSON object keyed "tenant user" and "metadata user". Any SQLException becomes an
 * internal-error web exception, and both connections are closed on every path.
 */
package oracle.dbtools.rt.web.example;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TenantedRequestHandler;
import oracle.dbtools.rt.web.WebException;

@Service
public class GreetingHandler extends TenantedRequestHandler implements ResourceDispatcher {
  public GreetingHandler() {
    super(META_DATA);
  }

  @Override
  protected Entity get(final RequestEntity request) throws IOException {
    Connection conn = null;
    Connection metadata = null;
    final JSONBuilder results = JSONBuilder.o();
    // The "who" query value is decoded through the same template that registers the handler, so
    // the two cannot drift apart.
    final String name = META_DATA.uriTemplate().decode(request.path()).get("name");
    try {
      conn = connection(request);
      metadata = metadata(request);
      results.p("tenant user", doQuery(conn, name));
      results.p("metadata user", doQuery(metadata, name));
      final String text = JSONBuilder.render(results.build());
      return Entities.entity(StreamCopy.toInputStream(text), Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
    } catch (final SQLException e) {
      throw WebException.internalError(e);
    } finally {
      // Runs on success and on failure, so a connection opened before an exception is still
      // released.
      Closeables.close(metadata, conn);
    }
  }

  private String doQuery(final Connection conn, final String name) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The name is bound as a parameter, not spliced into the SQL text. CURRENT_USER reports the
      // database user of the connection the query runs on, which is what makes the two JSON
      // entries differ.
      stmt = conn.prepareStatement("select 'Hi ' || ? || ' from database user: ' || SYS_CONTEXT ('USERENV', 'CURRENT_USER') from dual");
      stmt.setString(1, name);
      rs = stmt.executeQuery();
      // A select from dual yields exactly one row, so the boolean from next() is not checked.
      rs.next();
      return rs.getString(1);
    } finally {
      Closeables.close(rs, stmt);
    }
  }

  /**
   * Holds both the URI template and the HTTP method. It is passed to the constructor and also used
   * by get to decode the path.
   */
  private static final RequestHandlerMetaData META_DATA = metadata("_/examples/greeting?who={name}", HttpMethod.GET).build();
}
