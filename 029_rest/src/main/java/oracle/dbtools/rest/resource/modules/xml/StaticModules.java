/*
 * Reads every module definition that the manifests list, once per application, and holds them as
 * one module set whose privileges come from StaticPrivileges. Each path is resolved through the
 * class loader resources and parsed into one shared builder. A path that resolves to nothing is
 * logged as a warning, and an I/O or XML failure is logged as severe. Both are skipped so the
 * remaining modules still load.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The resource modules the class path holds (listed by the {@link StaticManifests}), protected
 * by the {@link StaticPrivileges}.
 */
@ApplicationScoped
@Provides
public class StaticModules {

  private final XMLResourceModuleSet metadata;

  @Inject
  StaticModules(Log log, StaticManifests manifests, StaticPrivileges privileges, ClassLoaderResources resources,
      XMLResourceModules modules, PathTemplates uriTemplates, ResourceModulePatterns routes, JDBCDispatchHooks hooks,
      ResourceGenerators generators) {
    XMLResourceModuleSet.Dependencies deps =
        new XMLResourceModuleSet.Dependencies(modules, uriTemplates, routes, hooks, null, generators);
    XMLResourceModuleSet.Builder builder = new XMLResourceModuleSet.Builder(deps).modulePrivileges(privileges);
    for (String modulePath : manifests.modules()) {
      Resource resource = resources.get(modulePath);
      if (null == resource) {
        log.warning("failed to locate module: " + modulePath);
        continue;
      }
      try (InputStream in = resource.inputStream()) {
        builder.add(in, log);
      } catch (IOException e) {
        log.severe(e);
      }
    }
    // Built after the loop, the set holds the modules of the resources that could be read,
    // possibly none.
    this.metadata = builder.build();
  }

  /** The modules. */
  public XMLResourceModuleSet metadata() {
    return metadata;
  }
}
