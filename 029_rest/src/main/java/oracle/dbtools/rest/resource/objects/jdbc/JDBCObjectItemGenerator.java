/*
 * Serves one row of an enabled object as an item resource. The base class reads the object's
 * columns and key, and this class hands the shared JSON generator a select restricted to that key.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.io.IOException;
import java.sql.SQLException;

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
 * The row of an enabled object whose key the URI names.
 */
@Provides @Named("object/item")
public class JDBCObjectItemGenerator extends JDBCObjectResourceGeneratorBase implements ResourceGenerator {

  @Inject
  JDBCObjectItemGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
      ResourceGeneratorSQLDependencies sqlDeps, ResourceGeneratorConnections connections) {
    super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps, connections);
  }

  @Override
  void service(ObjectColumns object, ResourceGeneratorMetadata metadata, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException, SQLException {
    // True adds the key condition, e.g. select * from "EMP" where "EMPNO" = :id. key() throws
    // NotFoundException when the primary key is missing or has several columns, so such objects
    // have no item resource.
    query(object.metadata(metadata, true), request, response);
  }
}
