/*
 * Resolves database URL mappings for locally configured connection pools. The constructor builds
 * one tenant mapping for the default pool folder, if that folder exists, with a request mapper
 * that matches any path; requests are dispatched to it when it is present. Lookups by prefix treat
 * the prefix as a subfolder name under the pools folder and build a new tenant mapping for that
 * folder. Both paths share the same locator construction from the global settings, wallets and
 * local modules.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;

/**
 * Representation of the URL mappings for the default pool folder.
 */
public class DefaultLocalTenantMapping extends DatabaseTenantMappingBase {
  
  /**
   * Create a new resolver with all its dependencies.
   * @param deps All dependencies. MUST NOT be {@code null}.
   * @param requestMappers To create {@link RequestMapper}s from.
   */
  DefaultLocalTenantMapping(LocalDependencies deps, RequestMappers requestMappers) {
    super(deps.log());
    tenantMappings = deps.tenantMappings();
    globalSettings = deps.globalSettings();
    poolsFolder = deps.poolsFolder();
    mappers = new LocalPoolRequestMappers(deps.log(), requestMappers);
    wallets = deps.wallets();
    localModules = deps.localModules();
    
    // Stays null when the default pool folder is absent, which makes databaseMapping return null
    // and dispatchSelf fall back to the superclass.
    JDBCTenantMapping defaultPool = null;
    final Path defaultPoolFolder = deps.defaultPoolFolder();
    if (Files.exists(defaultPoolFolder)) {
      final LocalPoolLocator locator = locator(defaultPoolFolder);
      // The any-path mapper lets the default pool match every request path, unlike prefix pools,
      // which get a folder-specific mapper.
      final RequestMapper mapper = requestMappers.anyPath();
      defaultPool = tenantMappings.mapping(mapper, locator);
    }
    
    // Set through a local variable so the final field is assigned exactly once on both branches.
    this.defaultPool = defaultPool;
  }
  
  @Override
  public DatabaseURLMapping databaseMapping() {
    if (defaultPool == null) {
      return null;
    }
    
    // The cast requires the default pool's mapping to extend DatabaseTenantMappingBase.
    return ((DatabaseTenantMappingBase) defaultPool).databaseMapping();
  }
  
  @Override
  public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {
    return super.resolve(request);
  }
  
  protected void dispatchSelf(
      HttpServletRequest request, HttpServletResponse response, FilterChain chain
      ) throws IOException, ServletException {
    // Without a default pool the request goes on down the chain, as a mapping without a pool does.
    if (defaultPool == null) {
      super.dispatchSelf(request, response, chain);
      return;
    }
    super.dispatcher().dispatch(defaultPool, request, response, chain);
  }
  
  /**
   * For example, prefix "sales" resolves to the folder "sales" under the pools folder and is
   * mapped only if isMappable accepts it; a null prefix or a rejected folder yields an empty
   * result.
   */
  protected Optional<DatabaseTenantMapping> load(String prefix) {
    if (prefix != null) {
      final Path maybePoolFolder = poolsFolder.resolve(prefix);
      if (isMappable(maybePoolFolder)) {
        final JDBCTenantMapping mapping = mapPoolFolder(maybePoolFolder);
        return Optional.of(mapping);
      }
    }
    return Optional.empty();
  }
  
  private boolean isMappable(Path maybePoolFolder) {
    // A pool folder holding a hostnames file is never mapped by path prefix here.
    return LocalPoolLocator.isPoolFolder(maybePoolFolder) && ! Hostnames.hasHostnames(maybePoolFolder);
  }
  
  private LocalPoolLocator locator(Path poolFolder) {
    return new LocalPoolLocator(globalSettings, wallets, localModules, poolFolder);
  }
  
  private JDBCTenantMapping mapPoolFolder(Path poolFolder) {
    final LocalPoolLocator locator = locator(poolFolder);
    final RequestMapper mapper = mappers.mapper(poolFolder);
    return tenantMappings.mapping(mapper, locator);
  }
  
  private final JDBCTenantMapping defaultPool;
  private final Configuration globalSettings;
  private final LocalResourceModules localModules;
  private final LocalPoolRequestMappers mappers;
  private final Path poolsFolder;
  private final JDBCTenantMappings tenantMappings;
  private final Wallets wallets;
}
