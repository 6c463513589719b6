package oracle.dbtools.rest.resource.jdbc;

/**
 * Builders of the JSON resources made from query results and from callable outbound parameters.
 */
public interface JDBCCollectionResources {

    /**
     * Each call returns a new builder, so settings never carry over between resources.
     */
    JDBCCollectionResource.Builder collection();

    JDBCItemResource.Builder item();

    JDBCCallableItemResource.Builder callItem();
}
