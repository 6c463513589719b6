/*
 * Supplies, through dependency injection, JDBCPoolFilter instances that add a pool folder's local
 * privileges and resource modules to a JDBCPool. The constructor assembles the dependency bundles
 * once. filter(path) returns a filter bound to that folder. Each apply reads the folder's metadata
 * files again, builds the privileges, then builds the modules with those privileges, and returns a
 * modified pool built from the existing one.
 */
package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import javax.inject.Inject;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

/**
 * Provides pool filters that attach the local privileges and resource
 * modules of a pool folder to a JDBCPool.
 */
@Provides
public class LocalResourceModules {
  
  private final Log                           log;
  private final JSONPrivilegeSet.Dependencies  privilegeDeps;
  private final XMLResourceModuleSet.Dependencies moduleDeps;
  
  @Inject
  public LocalResourceModules(
      Log log, 
      JSONObjects json,  
      AuthorizationConstraints auth, 
      XMLResourceModules modules,
      PathTemplates uriTemplates, 
      ResourceModulePatterns routes, 
      JDBCDispatchHooks hooks,
      ResourceGenerators resourceGenerators) {
    this.log = log;
    // These bundles are created once and shared by every filter this instance hands out.
    this.privilegeDeps = new JSONPrivilegeSet.Dependencies(json, auth, this.log);
    this.moduleDeps    = new XMLResourceModuleSet.Dependencies(modules, 
                                                            uriTemplates, 
                                                            routes, 
                                                            hooks, 
                                                            null,
                                                            resourceGenerators);
  }
    
  public JDBCPoolFilter filter(Path poolFolder) {
    return new LocalPoolFilter(poolFolder);
  }
  
  /**
   * This is a non-static inner class, so each filter uses the enclosing instance's log and
   * dependency bundles.
   */
  private class LocalPoolFilter implements JDBCPoolFilter {
    
    private final Path poolFolder;

    LocalPoolFilter(Path poolFolder) {
      this.poolFolder = poolFolder;
    }

    @Override
    public JDBCPool apply(JDBCPool existing) {
      // The privileges are built before the modules because LocalPoolModules takes them as an
      // argument. Nothing is cached, so edits to the metadata files take effect on the next apply.
      LocalPoolPrivileges privileges = 
          new LocalPoolPrivileges(log, privilegeDeps, poolFolder);
      LocalPoolModules modules = 
          new LocalPoolModules(log, moduleDeps, privileges, poolFolder);
      // The existing pool is not changed in place; the caller receives a new pool from the builder
      // that carries these privileges and modules.
      JDBCPool modified = existing
                            .modify()
                            .privileges(privileges)
                            .modules(modules)
                            .build();
      return modified;
    }
    
  }

}
