package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;

/**
 * Supplies the path patterns whose requests need a particular kind of database connection.
 */
public interface HasConnectionSchemaTypePatterns {

	/**
	 * Each pattern is tied to the connection schema type its requests need.
	 */
	RoutePatternSet<ConnectionSchemaType> patterns();

}
