package oracle.dbtools.rest.resource.jdbc;

/**
 * Builders of the JSON resources made from query results.
 */
public interface JDBCCollectionResources {

    JDBCCollectionResource.Builder collection();
}
