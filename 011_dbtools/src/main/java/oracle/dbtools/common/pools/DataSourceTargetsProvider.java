/*
 * Injectable DataSourceTargets that hands out DataSourceTargetImpl instances, all sharing one
 * Dependencies built from the injected log and data source providers.
 */
package oracle.dbtools.common.pools;

import javax.inject.Inject;
import javax.inject.Provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class DataSourceTargetsProvider implements DataSourceTargets {

  private final DataSourceTargetImpl.Dependencies deps;
 
  @Inject
  public DataSourceTargetsProvider(final Provider<Log> log, final Provider<DataSourceProvider> dataSources) {
    this.deps = new DataSourceTargetImpl.Dependencies(log, dataSources);
  }
  
  @Override
  public DataSourceTarget.Builder builder(final PoolType poolType, final String pool) {
    // Whether build() then returns a new target depends on the identifier builder reporting the
    // pool type as a change.
    return DataSourceTargetImpl.builder(this.deps, pool).poolType(poolType);
  }
  
  @Override
  public DataSourceTarget target(final DataSourceIdentifier id) {
    // The identifier is not checked here; validity is queried through the provider only when
    // asked.
    return new DataSourceTargetImpl(deps, id);
  }

}
