/*
 * Holds the two caches kept for one schema, privileges and resource dispatchers, each built from
 * its own configuration section.
 */
package oracle.dbtools.rest.resource.cache;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.privileges.cache.PrivilegeCache;

public class PerSchemaCache {

  private final PrivilegeCache privileges;

  private final ResourceCache resources;

  /**
   * Each instance builds fresh caches, so reuse across requests depends on SchemaCaches returning
   * the same instance.
   */
  PerSchemaCache(Log log, CacheConfigurations confs) {
    this.privileges = new PrivilegeCache(confs.privileges().cacheBuilder().build());
    this.resources =
        new ResourceCache(log, confs.resourceModules().cacheBuilder().build());
  }

  public PrivilegeCache privileges() {
    return privileges;
  }

  public ResourceCache resources() {
    return resources;
  }

}
