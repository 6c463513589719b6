package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import javax.inject.Inject;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Injection holder object to have a less cumbersome constructor of 
 * {@link DefaultLocalTenantMapping}. Friendly API to access the dependencies.
 */
@Provides
public class LocalDependencies {
  /**
   * Create a new set of dependencies.
   * @param deps {@link LocalPoolConfigDependencies}.
   * @param tenantMappings To create the {@link JDBCTenantMapping} from.
   * @param localModules Generator to create the pool modules (including the pool configuration).
   */
  @Inject
  public LocalDependencies(
      LocalPoolConfigDependencies deps, JDBCTenantMappings tenantMappings, LocalResourceModules localModules
      ) {
    // The arguments are stored without null checks. A null only surfaces when its accessor's
    // result is used.
    this.deps = deps;
    this.tenantMappings = tenantMappings;
    this.localModules = localModules;
  }
  
  Path defaultPoolFolder() {
    // This and the other configuration values are fetched from deps on every call rather than
    // captured at construction.
    return deps.defaultPoolFolder();
  }
  
  Configuration globalSettings() {
    return deps.globalSettings();
  }
  
  LocalResourceModules localModules() {
    // localModules and tenantMappings are injected directly, not taken from deps.
    return localModules;
  }
  
  Log log() {
    return deps.log();
  }
  
  Path poolsFolder() {
    return deps.poolsFolder();
  }
  
  JDBCTenantMappings tenantMappings() {
    return tenantMappings;
  }
  
  Wallets wallets() {
    return deps.wallets();
  }
  
  /**
   * Aggregation of the configuration such as the pools folder.
   */
  private final LocalPoolConfigDependencies deps;
  /**
   * Generator to create the pool modules.
   */
  private final LocalResourceModules localModules;
  /**
   * For request resolution, to map pool folders to {@link JDBCTenantMapping}.
   */
  private final JDBCTenantMappings tenantMappings;
}
