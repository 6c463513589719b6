/*
 * Wraps a PoolDataSource by way of PoolDataSourceThunk and keeps the pool's configuration, service
 * credentials, connection descriptor and UniversalConnectionPool beside it. The main constructor
 * hands the delegate and any extra objects to the superclass so they are closed with it. The copy
 * constructor reuses these references.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * ConfiguredPoolDataSourceImpl wraps the Universal Connection Pool data source and provides access to its
 * configuration and descriptor.
 *
 */
class ConfiguredPoolDataSourceImpl //
    extends PoolDataSourceThunk //
    implements ConfiguredPoolDataSource {

  private final DatabasePoolConfiguration conf;

  private final ServiceCredentials credentials;

  private final ConnectionDescriptor descriptor;

  /**
   * Marked transient, so Java serialization leaves the pool handle out.
   */
  private final transient UniversalConnectionPool ucp;

  /**
   * Copies the four field references from the given instance, so both objects share the same
   * configuration, credentials, descriptor and pool.
   */
  ConfiguredPoolDataSourceImpl(ConfiguredPoolDataSourceImpl delegate) {
    super(delegate);
    this.credentials = delegate.credentials;
    this.descriptor = delegate.descriptor;
    this.conf = delegate.conf;
    this.ucp = delegate.ucp;
  }

  ConfiguredPoolDataSourceImpl(Log log, //
      DatabasePoolConfiguration conf, //
      ServiceCredentials credentials, //
      ConnectionDescriptor descriptor, //
      PoolDataSource delegate, //
      UniversalConnectionPool ucp, //
      Object... alsoClose) {
    /*
     * Make sure we close the additional resources as well
     */
    super(log, delegate, alsoClose);
    this.credentials = credentials;
    this.descriptor = descriptor;
    this.conf = conf;
    this.ucp = ucp;
  }

  @Override
  public DatabasePoolConfiguration conf() {
    return conf;
  }

  @Override
  public ServiceCredentials credentials() {
    return credentials;
  }

  @Override
  public ConnectionDescriptor descriptor() {
    return descriptor;
  }

  /**
   * Counts the pool as usable while it is running or still starting; every other life-cycle state
   * of the underlying pool returns false.
   */
  @Override
  public boolean isValid() {
    final UniversalConnectionPoolLifeCycleState lifeCycleState = ucp.getLifeCycleState();
    boolean isValid = //
        UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING.equals(lifeCycleState) //
        || //
        UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING.equals(lifeCycleState); //
    return isValid;
  }

  @Override
  public String toString() {
    return conf.toString();
  }

  @Override
  public UniversalConnectionPool universalConnectionPool() {
    return ucp;
  }

}
