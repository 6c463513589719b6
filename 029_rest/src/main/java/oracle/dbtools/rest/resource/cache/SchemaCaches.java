/*
 * An application-wide registry that creates one PerSchemaCache per URL mapping target on first
 * request and returns the same instance afterwards. The loading cache sets no size or expiry
 * limit, so once created an entry is kept. Every PerSchemaCache shares the same log and cache
 * configurations captured here.
 */
package oracle.dbtools.rest.resource.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.inject.Inject;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides
@ApplicationScoped
public class SchemaCaches {

  private final LoadingCache<URLMappingTargetIdentifier, PerSchemaCache> schemas;

  @Inject
  SchemaCaches(final Log log, final CacheConfigurations confs) {
    schemas =
        CacheBuilder.newBuilder().<URLMappingTargetIdentifier, PerSchemaCache>build(
            new CacheLoader<URLMappingTargetIdentifier, PerSchemaCache>() {
              @Override
              public PerSchemaCache load(URLMappingTargetIdentifier key) throws Exception {
                return new PerSchemaCache(log, confs);
              }
            });
  }

  public PerSchemaCache schemaCache(URLMappingTargetIdentifier schema) {
    // getUnchecked reports any load failure as an unchecked exception instead of a checked
    // ExecutionException.
    PerSchemaCache cache = schemas.getUnchecked(schema);
    return cache;
  }

}
