/*
 * Serves a REST handler's query result either as a collection or as a single item. service first
 * settles the metadata, rebuilding it from the script XML when the handler content is XML. It then
 * binds and runs the query and hands the result set to a collection or item resource built from
 * that metadata. The resource type fixed at construction picks the path, and subclasses may
 * override the two builder methods. SQL failures are mapped through the shared error handler.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.SQLDependencies;

public abstract class JSONResourceGeneratorBase
  implements ResourceGenerator
{
  private final JDBCResources        jdbc;
  private final Pagination           pagination;
  private final JDBCCollectionResources resources;
  /**
   * Fixed once per generator; any value other than COLLECTION or ITEM makes service run no query
   * and write nothing.
   */
  private final ResourceType          resourceType;
  private final SQLDependencies      sqlDeps;

  protected JSONResourceGeneratorBase(
    JDBCResources jdbc,
    JDBCCollectionResources resources,
    Pagination pagination,
    ResourceType resourceType,
    SQLDependencies sqlDeps)
  {
    this.jdbc = jdbc;
    this.resources = resources;
    this.pagination = pagination;
    this.resourceType = resourceType;
    this.sqlDeps = sqlDeps;
  }
  @Override
  public void service(
    ResourceGeneratorMetadata  metadata,
    HttpServletRequest         request,
    HttpServletResponse        response)
      throws ServletException, IOException
  {
    // For XML content the metadata is first built from the script XML and then passed to JDBCResources.
    ResourceGeneratorMetadata xmlMetadata = metadata;
    // Only XML content is rewritten; other kinds keep the caller's metadata, so both branches
    // below read xmlMetadata either way.
    if (metadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
      xmlMetadata = XMLResourceUtility.createMetadataFromScriptXML(metadata, sqlDeps, request);
    }

    // The statement is closed when service leaves, including when a SQLException is mapped and
    // rethrown below.
    try (BindableQuery stmt = jdbc.query(xmlMetadata, request))
    {
      switch(resourceType)
      {
        case COLLECTION:
          // Pagination is started from the request and the metadata's pagination settings before
          // the query runs, and the resulting state is passed with the rows to the collection
          // resource.
          PaginationState state = pagination.startPagination(request, xmlMetadata.pagination());
          try (ResultSet rs = stmt.executeQuery())
          {
            collectionResource(xmlMetadata).generate(request, response, rs, state);
          }
          break;
        case ITEM:
          try (ResultSet rs = stmt.executeQuery())
          {
            itemResource(xmlMetadata).generate(request, response, rs);
          }
          break;
        default:
          break;
      }
    }
    catch (SQLException sqlException)
    {
      // handle returns the exception to throw, so callers see the mapped error instead of the raw
      // SQLException.
      throw ResourceGeneratorErrors.getInstance().handle(sqlException);
    }
  }

  /**
   * Page size comes from the pagination limit. Metadata, ignored-field and key-field settings are
   * applied only when the metadata is the JDBC subtype; otherwise the builder keeps its own
   * defaults.
   */
  protected JDBCCollectionResource collectionResource(ResourceGeneratorMetadata metadata)
  {
    JDBCCollectionResource.Builder collection = resources.collection();

    collection
    .editable(metadata.editable())
    .pageSize(metadata.pagination().limit())
    .describedBy(metadata.describedBy())
    .resourceBundle(metadata.resourceBundle());
    
    if (metadata instanceof JDBCResourceGeneratorMetadata) {
      JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata)metadata;
      collection.hasMetadata(jdbcMetadata.hasMetadata());
      collection.ignoreFields(jdbcMetadata.ignoredFields());
      collection.includeKeyFields(jdbcMetadata.includeKeyFields());
      collection.keyFields(jdbcMetadata.keyFields());
    }

    return collection.build();
  }

  /**
   * Mirrors collectionResource, but sets no page size or describedBy on the builder.
   */
  protected JDBCItemResource itemResource(ResourceGeneratorMetadata metadata)
  {
    JDBCItemResource.Builder item = resources.item();

    item.editable(metadata.editable());
    item.resourceBundle(metadata.resourceBundle());
    
    if (metadata instanceof JDBCResourceGeneratorMetadata) {
      JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata)metadata;
      item.hasMetadata(jdbcMetadata.hasMetadata());
      item.ignoreFields(jdbcMetadata.ignoredFields());
      item.includeKeyFields(jdbcMetadata.includeKeyFields());
      item.keyFields(jdbcMetadata.keyFields());

    }
    return item.build();
  }
}
