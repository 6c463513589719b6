/*
 * Handles updates of one row of an enabled object. The key comes from the URI's :id, and the new
 * values come from those JSON body fields that name real columns. After a parameterized update,
 * the row is answered through the same item path a read uses.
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

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Sets the columns that the request's JSON object gives, of the row of an enabled object whose
 * key the URI names, and answers the item.
 */
@Provides @Named("object/action;type=update")
public class JDBCObjectUpdateGenerator extends JDBCObjectResourceGeneratorBase implements ResourceGenerator {

  @Inject
  JDBCObjectUpdateGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
      ResourceGeneratorSQLDependencies sqlDeps, ResourceGeneratorConnections connections) {
    super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps, connections);
  }

  @Override
  void service(ObjectColumns object, ResourceGeneratorMetadata metadata, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException, SQLException {
    // Read before the body, so a URI without :id fails with NotFoundException without the input
    // being read.
    String id = id(metadata, request);
    Map<String, Object> values = object.values(request);
    StringBuilder columns = new StringBuilder();
    for (String column : values.keySet()) {
      columns.append(columns.length() == 0 ? "" : ", ").append(quote(column)).append(" = ?");
    }
    // A body naming no known column skips the statement and answers the row unchanged; the set
    // values are bound first and the id last, matching the placeholder order.
    if (columns.length() > 0) {
      object.update("update " + quote(object.object) + " set " + columns + " where " + quote(object.key()) + " = ?",
          values.values(), id);
    }
    // When the body sets the key column, the row is looked up by its new value, since the old id
    // no longer finds it.
    object.item(metadata, values.containsKey(object.key()) ? values.get(object.key()) : id, request, response);
  }
}
