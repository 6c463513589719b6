package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * An extension to PoolDataSource that provides us with the additional properties we want to keep track of.We provide
 * the minimum configuration of additional properties and override classes that may be able to provide more.
 *
 */
public interface ConfiguredPoolDataSource //
    extends PoolDataSource, HasConfiguration, HasConnectionDescriptor, HasUniversalConnectionPool, AutoCloseable {

  @Override
  void close();

  @Override
  DatabasePoolConfiguration conf();

  @Override
  ConnectionDescriptor descriptor();

  /**
   * The identifier always comes from the configuration, so implementations need not store it
   * separately.
   */
  @Override
  default DataSourceIdentifier id() {
    return conf().id();
  }

  /**
   * Test to see if the data source is valid.
   *
   * @return true if the data source is useable false otherwise.
   */
  boolean isValid();

  @Override
  UniversalConnectionPool universalConnectionPool();

}
