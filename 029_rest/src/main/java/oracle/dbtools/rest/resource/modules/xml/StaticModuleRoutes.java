package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The routes of the admin modules that the {@link StaticManifests} list: the dispatch metadata of
 * each one's servlet type.
 */
@ApplicationScoped
@Provides
public class StaticModuleRoutes {

  private final List<DispatchMetaData> adminModules;
  private final List<DispatchMetaData> cdbOnlyAdminModules;

  @Inject
  StaticModuleRoutes(Log log, StaticManifests manifests) {
    // Types are resolved once, here; later calls return the same lists.
    this.adminModules = metadata(log, manifests.adminModules());
    this.cdbOnlyAdminModules = metadata(log, manifests.cdbOnlyAdminModules());
  }

  private static List<DispatchMetaData> metadata(Log log, Iterable<String> typeNames) {
    List<DispatchMetaData> metadata = new ArrayList<>();
    for (String typeName : typeNames) {
      try {
        // Class.forName loads and initializes the type. A type without dispatch metadata is
        // dropped silently. A type that cannot be found is logged and skipped, so the other
        // entries still load.
        DispatchMetaData routes = DispatchMetaData.of(Class.forName(typeName));
        if (routes != null) {
          metadata.add(routes);
        }
      } catch (ClassNotFoundException e) {
        log.warning("failed to locate module: " + typeName);
      }
    }
    return metadata;
  }

  /** The dispatch metadata of the admin modules. */
  public Iterable<DispatchMetaData> adminModulesDispatchMetaData() {
    return adminModules;
  }

  /** The dispatch metadata of the admin modules only a container database offers. */
  public Iterable<DispatchMetaData> cdbOnlyAdminModulesDispatchMetaData() {
    return cdbOnlyAdminModules;
  }
}
