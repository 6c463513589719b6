/*
 * Builds, once and at construction, a route-pattern set that marks admin module routes as needing
 * a particular connection schema type. Routes from the admin modules are tagged ADMINISTRATOR, and
 * routes from the CDB-only admin modules are tagged CDB_ADMINISTRATOR. Only modules whose common
 * metadata has an API description contribute. The finished set is immutable here and is returned
 * as is by patterns().
 */
package oracle.dbtools.rest.versioning;

import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.StaticModuleRoutes;
import oracle.dbtools.url.mapping.db.HasConnectionSchemaTypePatterns;

@Provides
public class APIDescriptionConnectionSchemaTypePatterns implements HasConnectionSchemaTypePatterns {

  private final RoutePatternSet<ConnectionSchemaType> patternSet;

  @Inject
  public APIDescriptionConnectionSchemaTypePatterns(final Log log,
                                                    final StaticModuleRoutes moduleRoutes,
                                                    final RoutePatterns routes) {
    final RoutePatternSet.Builder<ConnectionSchemaType> patternSetBuilder = routes.patternSet(ConnectionSchemaType.class);
    for (DispatchMetaData metadata : moduleRoutes.adminModulesDispatchMetaData()) {
      // Modules with no API description are skipped entirely, so none of their routes get a schema
      // type.
      if (null != metadata.common().apiDescription()) {
        for (Map.Entry<RoutePattern, PathTemplateMetaData> pathEntry : metadata.routes().entries()) {
          try {
            patternSetBuilder.add(pathEntry.getKey(), ConnectionSchemaType.ADMINISTRATOR);
          } catch (DuplicateRoutePatternException ex) {
            log.fine("DuplicateRoutePatternException encountered when defining " +
                         "ConnectionSchemaType.ADMINISTRATOR for " + pathEntry.getKey() +
                         " in plugin " + metadata.common().apiDescription().name());
          }
        }
      }
    }
    // This runs after the ADMINISTRATOR pass, so a pattern present in both module lists stays
    // ADMINISTRATOR and the CDB_ADMINISTRATOR add is logged as a duplicate.
    for (DispatchMetaData metadata : moduleRoutes.cdbOnlyAdminModulesDispatchMetaData()) {
      if (null != metadata.common().apiDescription()) {
        for (Map.Entry<RoutePattern, PathTemplateMetaData> pathEntry : metadata.routes().entries()) {
          try {
            patternSetBuilder.add(pathEntry.getKey(), ConnectionSchemaType.CDB_ADMINISTRATOR);
          } catch (DuplicateRoutePatternException ex) {
            log.fine("DuplicateRoutePatternException encountered when defining " +
                         "ConnectionSchemaType.CDB_ADMINISTRATOR for " + pathEntry.getKey() +
                         " in plugin " + metadata.common().apiDescription().name());
          }
        }
      }
    }
    // Built only once, after both passes, so later changes to the module routes do not reach this
    // set.
    patternSet = patternSetBuilder.build();
  }

  @Override
  public RoutePatternSet<ConnectionSchemaType> patterns() {
    return patternSet;
  }


}
