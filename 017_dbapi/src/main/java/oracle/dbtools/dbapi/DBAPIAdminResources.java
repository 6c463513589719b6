/*
 * Maps the plugin's administrative URL path templates to the connection schema type each one
 * requires, and exposes them through HasConnectionSchemaTypePatterns. The set is built once in the
 * constructor from the injected RoutePatterns, and patterns() then returns that same set.
 */
package oracle.dbtools.dbapi;

import javax.inject.Inject;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.url.mapping.db.HasConnectionSchemaTypePatterns;

@Provides 
@BelongsTo(DBAPIConstants.PLUGIN_NAME)
public class DBAPIAdminResources implements HasConnectionSchemaTypePatterns {	
  
  private final RoutePatternSet<ConnectionSchemaType> patterns;
	
  @Inject
	DBAPIAdminResources(RoutePatterns routes) {
    // Each add pairs a path template with a required schema type: the pluggable database routes
    // need CDB_ADMINISTRATOR, the service broker routes need TARGET_BASED_ADMINISTRATOR, and
    // datapump needs ADMINISTRATOR.
    patterns = routes.patternSet(ConnectionSchemaType.class)
        .add("/database/pdbs/",                                   ConnectionSchemaType.CDB_ADMINISTRATOR)
        .add("/database/pdbs/:pdb_name/",                         ConnectionSchemaType.CDB_ADMINISTRATOR)
        .add("/database/pdbs/:pdb_name/status",                   ConnectionSchemaType.CDB_ADMINISTRATOR)
        .add("/openservicebroker/v2/catalog",                     ConnectionSchemaType.TARGET_BASED_ADMINISTRATOR)
        .add("/openservicebroker/v2/service_instances/:instance_id", ConnectionSchemaType.TARGET_BASED_ADMINISTRATOR)
        .add("/database/datapump/",                               ConnectionSchemaType.ADMINISTRATOR)
        .build();
  }	

  @Override
  public RoutePatternSet<ConnectionSchemaType> patterns() {
    return patterns;
  }	

}
