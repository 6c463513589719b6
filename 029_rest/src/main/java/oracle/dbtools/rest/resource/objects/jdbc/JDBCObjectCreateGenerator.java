/*
 * Handles create requests for an enabled object. The base class maps the JSON body's fields onto
 * the object's real columns, and this class builds a parameterized insert from them. It runs the
 * insert, asking the database for the generated primary key, then answers the new row through the
 * same item path a read uses. The key must be a single column, since the insert asks for it by
 * name and the location is built from its value.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Inserts the row the request's JSON object gives into an enabled object, and answers it as the
 * item it made (201), at its location.
 */
@Provides @Named("object/action;type=create")
public class JDBCObjectCreateGenerator extends JDBCObjectResourceGeneratorBase implements ResourceGenerator {

  /**
   * Turns the generated key into the text that the Location header is resolved from.
   */
  private final ResourceIdentifiers ids;

  @Inject
  JDBCObjectCreateGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
      ResourceGeneratorSQLDependencies sqlDeps, ResourceGeneratorConnections connections, ResourceIdentifiers ids) {
    super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps, connections);
    this.ids = ids;
  }

  @Override
  void service(ObjectColumns object, ResourceGeneratorMetadata metadata, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException, SQLException {
    Map<String, Object> values = object.values(request);
    StringBuilder columns = new StringBuilder();
    StringBuilder binds = new StringBuilder();
    // Columns and placeholders are built in the same pass over the map whose values are bound
    // later, so the n-th column lines up with the n-th value; e.g. fields name and id on columns
    // NAME and ID give ("NAME", "ID") values (?, ?).
    for (String column : values.keySet()) {
      columns.append(columns.length() == 0 ? "" : ", ").append(quote(column));
      binds.append(binds.length() == 0 ? "?" : ", ?");
    }
    Object id = object.insert("insert into " + quote(object.object) + " (" + columns + ") values (" + binds + ")", values.values());
    String location = UriRequest.uriRequest(request).resolveLocation(ids.encode(id));
    response.setStatus(HttpServletResponse.SC_CREATED);
    response.setHeader(HttpHeader.LOCATION.text(), location);
    // The item is generated for a copy of the request whose path is the new location, so it reads
    // as if the new row had been requested there; the 201 status and Location header are set
    // first, before any body is written.
    object.item(metadata, id, HttpServletRequestBuilder.builder(request).path(URIs.create(location).getRawPath()).build(), response);
  }
}
