/*
 * Declares the two ways to obtain data source targets: a builder from pool type and name, or an
 * identifier.
 */
package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Factory for {@link DataSourceTarget} instances.
 */
public interface DataSourceTargets {

  public DataSourceTarget.Builder builder(PoolType poolType, String pool);
  public DataSourceTarget target(DataSourceIdentifier id);

}
