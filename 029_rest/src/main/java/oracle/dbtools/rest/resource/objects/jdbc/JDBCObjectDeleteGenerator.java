/*
 * Handles deletion of one row of an enabled object. The key value comes from the :id parameter
 * matched in the URI, and the key column comes from the object's single-column primary key. The
 * statement's count of affected rows is written back as a small JSON object.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;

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
 * Deletes the row of an enabled object whose key the URI names, and answers how many rows it
 * deleted.
 */
@Provides @Named("object/action;type=delete")
public class JDBCObjectDeleteGenerator extends JDBCObjectResourceGeneratorBase implements ResourceGenerator {

  @Inject
  JDBCObjectDeleteGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
      ResourceGeneratorSQLDependencies sqlDeps, ResourceGeneratorConnections connections) {
    super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps, connections);
  }

  @Override
  void service(ObjectColumns object, ResourceGeneratorMetadata metadata, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException, SQLException {
    // No body values are bound, only the id as the trailing value. An id that matches no row
    // deletes nothing and answers rowsDeleted 0, not a 404. key() throws NotFoundException before
    // any statement runs when the primary key is not exactly one column.
    int deleted = object.update("delete from " + quote(object.object) + " where " + quote(object.key()) + " = ?",
        Collections.emptyList(), id(metadata, request));
    response.setContentType("application/json");
    response.getWriter().write("{\"rowsDeleted\":" + deleted + "}");
  }
}
