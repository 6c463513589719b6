package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The loader that's responsible for taking the Configuration and loading the base Pool Data Source object and storing it
 * with the configuration so that we can use it.
 *
 */
@Provides
public class ConfiguredPoolDataSourceImplLoader {

  private final UniversalConnectionPools pools;

  private final Connections callbacks;

  private final DatabasePoolDestroyer destroyer;

  private final Log log;

  private final UniversalConnectionPoolManager manager;
  
  private final JDBCResourceTracker tracker;

  public ConfiguredPoolDataSourceImplLoader(Log log, //
      DatabaseURLs urls, //
      Connections callbacks, //
      DatabasePoolDestroyer destroyer, //
      String walletCacheFolder) {
    this(log, IOStreamsProvider.getInstance(), UniversalConnectionPools.instance(), urls, callbacks, destroyer,
        new UniversalConnectionPoolManagerProvider(log), walletCacheFolder, null);
  }

  @Inject
  ConfiguredPoolDataSourceImplLoader(Log log, //
      IOStreams streams, //
      UniversalConnectionPools pools, //
      DatabaseURLs urls, //
      Connections callbacks, //
      DatabasePoolDestroyer destroyer, //
      UniversalConnectionPoolManager manager, //
      @Named("db.wallet.cache") String walletCacheFolder, //
      JDBCResourceTracker tracker) {
      // A null folder name is kept as null rather than resolved, since Paths.get would reject
      // null.
      this(log, streams, pools, urls, callbacks, destroyer, manager,
          walletCacheFolder == null ? null : Paths.get(walletCacheFolder), tracker);
  }

  ConfiguredPoolDataSourceImplLoader(Log log, //
      IOStreams streams, //
      UniversalConnectionPools pools, //
      DatabaseURLs urls, //
      Connections callbacks, //
      DatabasePoolDestroyer destroyer, //
      UniversalConnectionPoolManager manager, //
      Path walletCacheFolder, JDBCResourceTracker tracker) {
    this.log = log;
    this.pools = pools;
    this.callbacks = callbacks;
    this.destroyer = destroyer;
    this.manager = manager;
    this.tracker = tracker;
  }

  public ConfiguredPoolDataSourceImpl load(DatabasePoolConfiguration conf) throws ConnectionPoolException {
    /*
     * Validate the pool
     */
    try {
    // validatePool signals failure with IllegalStateException, caught by the outer try; its cause
    // becomes the ConnectionPoolException cause.
    ValidatedConnectionFactory factory = validatePool(conf);
    ConnectionDescriptor descriptor = factory.descriptor();
    String confName = conf.id().toString();
    ConfigurationValues values = new ConfigurationValues(confName, conf, log);
    try {
      /*
       * Use the data source builder to build a pool data source.
       */
      UniversalConnectionPools.Builder builder = pools.builder();
      ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
      log.fine("Using Connection Factory type: " + connectionFactoryType);
      connectionFactoryType.configure(builder, conf);
      // The unique pool name is how universalConnectionPool later finds this pool in the UCP
      // manager, so both must use the same value.
      builder.connectionPoolName(conf.uniquePoolName());
      /*
       * Setup any additional settings on the configuration if needed
       */
      listConfiguration(confName, conf);
      factory.configure(builder);
      Optional<DataSourceConfigurator> configurator = conf.configurator();
      if (configurator.isPresent()) {
        // Applied after the factory settings but before the fixed values below, so a configurator
        // cannot override borrow validation, pool sizes or retries.
        configurator.get().configure((DataSourceBuilder) builder);
      }

      /*
       * Now we need it enable the check rate on borrow and set the max number of connection reuse count.
       */
      builder.validateConnectionOnBorrow(true);
      builder.maxConnectionReuseCount(values.intValue("jdbc.MaxConnectionReuseCount", 1000));
      /*
       * Set the connection pool sizes
       */
      builder.minPoolSize(values.intValue("jdbc.MinLimit", 2));
      // Only the max and initial limits warn when at or below their defaults of 10 and 3.
      builder.maxPoolSize(values.intValue(Level.WARNING, "jdbc.MaxLimit", 10));
      builder.initialPoolSize(values.intValue(Level.WARNING, "jdbc.InitialLimit", 3));
      builder.inactiveConnectionTimeout(values.intValue("jdbc.InactivityTimeout", 1800));
      builder.maxStatements(values.intValue("jdbc.MaxStatementsLimit", 10));
      /*
       * Setup fast connection failover values
       */
      builder.fastConnectionFailover(values.booleanValue("jdbc.enableONS", false));
      builder.onsConfiguration(values.get("jdbc.ONSConfig"));
      /*
       * Settings for back-off and retry
       */
      Set<String> schemaBlackList = schemaBlackList(values.get("db.proxyBlackList"));
      log.finer("\n\n\nBlack Listed db users: " + schemaBlackList);
      RetryStrategy retries = retryStrategy(values);
      builder.connectionLabelingCallback(callbacks.callback(retries, schemaBlackList));
      
      /*
       * Now try to create the pool and get a connection.
       */
      PoolDataSource pds = (PoolDataSource) builder.build();
      // Borrowing one connection forces the pool to start; a SQLException here is only logged so
      // the pool is still returned.
      try (Connection conn = pds.getConnection()) {
        log.finest("Created Pool: " + conf.id() + " at: " + conf.created());
      } catch (SQLException e) {
        log.warning(e);
      }
      /*
       * See if we want to track data sources.
       */
      if (tracker != null) {
          pds = tracker.track(pds);
      }
      
      /*
       * Get the universal connection pool and create our configured pool data source and finish
       */
      UniversalConnectionPool ucp = universalConnectionPool(conf.uniquePoolName());
      PoolCloser poolCloser = poolCloser(conf);
      ServiceCredentials credentials = factory.credentials();
      ConfiguredPoolDataSourceImpl pool = new ConfiguredPoolDataSourceImpl( //
          log, conf, credentials, descriptor, pds, ucp, poolCloser,factory);
      return pool;
    } catch (ConnectionPoolException e) {
      throw e;
    } catch (SQLException e) {
      throw ConnectionPoolExceptions.from(conf.id(), conf, e);
    } catch (Throwable t) {
        throw ConnectionPoolExceptions.from(conf.id(), conf, t);
    }
    } catch (IllegalStateException e) {
      // thrown when the pool could not be validated
      ConnectionPoolException cpe;
      cpe = ConnectionPoolExceptions.from(conf.id(), conf, e.getCause());
      throw cpe;
    }
  }

  private TimeDuration gracefulTimeout(Configuration conf) {
    TimeDuration gracefulTimeout;
    // Defaults to five minutes when db.poolDestroyTimeout is not set.
    gracefulTimeout = TimeDuration.parse(conf.get("db.poolDestroyTimeout", "5m"));
    return gracefulTimeout;
  }

  private void listConfiguration(String name, Configuration conf) {
    StringBuilder text = new StringBuilder();
    text.append("Configuration properties for: " + name + "\n");
    for (String propName : conf.propertyNames()) {
      text.append(propName);
      text.append('=');
      if (IS_PASSWORD.apply(propName)) {
        text.append(PASSWORD_SUBSTITUTE);
      } else {
        String value = conf.get(propName);
        text.append(value == null ? "null" : value.toString());
      }
      text.append("\n");
    }
    log.info(text.toString());
  }

  private PoolCloser poolCloser(DatabasePoolConfiguration conf) {
    if (destroyer == null) {
      /*
       * This occurs when the destroyer has not been injected.
       */
      return null;
    }
    TimeDuration gracefulTimeout = gracefulTimeout(conf);
    PoolCloser poolCloser = new PoolCloser(destroyer, conf.uniquePoolName(), gracefulTimeout);
    return poolCloser;
  }

  private RetryStrategy retryStrategy(ConfigurationValues values) {
    RetryStrategy.Builder retries = RetryStrategy.builder();
    // The key is spelled "aquire" here but "acquire" in the other two; configuration files must
    // use these exact names.
    TimeDuration backOffInterval = values.duration("db.aquireBackOffInterval", DEFAULT_BACK_OFF_INTERVAL);
    TimeDuration maximumInterval = values.duration("db.acquireMaximumInterval", DEFAULT_MAXIMUM_INTERVAL);
    // The retry count is read with a literal 3 matching DEFAULT_RETRY_COUNT, which is not
    // referenced.
    int retryCount = values.intValue("db.acquireRetryCount", 3);
    return retries.log(log).backOffInterval(backOffInterval).maximumInterval(maximumInterval).retryCount(retryCount)
        .build();
  }

  private Set<String> schemaBlackList(String text) {
    Set<String> blackList = new TreeSet<>();
    if (!NullOrEmpty.nullOrEmpty(text)) {
      for (String schema : Text.commaDelimited(text)) {
        // Names are upper-cased for comparison and deduplicated by the TreeSet, e.g. "hr, Hr"
        // yields one entry HR.
        blackList.add(schema.toUpperCase());
      }
    }
    return blackList;
  }

  private UniversalConnectionPool universalConnectionPool(String uniquePoolName) throws UniversalConnectionPoolException {
    UniversalConnectionPool ucp = manager.getConnectionPool(uniquePoolName);
    return ucp;
  }

  /**
   * Try to validate the pool so that we can get either an IllegalStateException or the validated connection factory.
   * If we can't validate we will log properly and throw the illegal state exception.
   *
   * @param conf
   *
   * @return the validated pool
   *
   * @throws IllegalStateException
   *           indicates that pool was not valid and couldn't be started.
   */
  private ValidatedConnectionFactory validatePool(DatabasePoolConfiguration conf) throws IllegalStateException {
    /*
     * If we have enough information we will at least try to create the connection factory which should let us know
     * about any connection exceptions like if a connection is not possible. Collect all of the information we can
     * about the connection and never let things go un-documented.
     */
    ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
    if (factory.isValid()) {
      return factory;
    }
    // Non-recoverable errors are not logged here; they only surface through the thrown exception.
    if (factory.error() instanceof SQLRecoverableException) {
      SQLRecoverableException recoverable = (SQLRecoverableException) factory.error();
      String msg = invalidPoolMessage(conf, recoverable);
      // An unknown service is expected when a service name suffix is in use, so it is logged at
      // fine rather than severe.
      if (INVALID_SERVICE_NAME == recoverable.getErrorCode() && //
          conf.get("db.serviceNameSuffix") != null) {
        log.fine(recoverable);
        log.fine(msg);
      } else {
        log.severe(msg);
      }
    }
    throw new IllegalStateException(factory.error());
  }

  private String invalidPoolMessage(DatabasePoolConfiguration conf, SQLRecoverableException sqlException) {
    StringBuilder message = new StringBuilder();
    message.append(sqlException.getMessage());
    message.append(",");
    message.append(conf.uniquePoolName());
    message.append(",");
    message.append(DatabaseURL.from(conf).url());
    return message.toString();
  }

  private static final TimeDuration DEFAULT_BACK_OFF_INTERVAL = new TimeDuration(100, TimeUnit.MILLISECONDS);

  private static final TimeDuration DEFAULT_MAXIMUM_INTERVAL = new TimeDuration(2000, TimeUnit.MILLISECONDS);

  /**
   * The default number of times to retry acquiring a connection.
   */
  private static final int DEFAULT_RETRY_COUNT = 3;

  private static final int INVALID_SERVICE_NAME = 12514;

  private static final Selector<String> IS_PASSWORD = new IsPassword();

  private static class IsPassword //
      implements Selector<String> {

    @Override
    public Boolean apply(String x) {
      // db.wallet.zip holds the encoded wallet archive and is masked like a password.
      return x.endsWith(".password") || "db.wallet.zip".equals(x);
    }

  }

  private static final String PASSWORD_SUBSTITUTE = "******";

  private static class PoolCloser //
      implements AutoCloseable {

    private final DatabasePoolDestroyer destroyer;

    private final AtomicReference<DatabasePoolDestroyTask> destroyTask;

    private final TimeDuration gracefulTimeout;

    private final String uniquePoolName;

    public PoolCloser(DatabasePoolDestroyer destroyer, String uniquePoolName,
        TimeDuration gracefulTimeout) {
      this.destroyer = destroyer;
      this.uniquePoolName = uniquePoolName;
      this.gracefulTimeout = gracefulTimeout;
      this.destroyTask = new AtomicReference<>();
    }

    @Override
    public void close()
        throws Exception {
      /*
       * Only one thread needs to close the pool.
       */
      if (destroyTask.get() == null) {
        DatabasePoolDestroyTask task = destroyer.destroyPoolTask(uniquePoolName, gracefulTimeout);
        /*
         * If two threads tried to form the task, then only one will set it.
         */
        if (destroyTask.compareAndSet(null, task)) {
          task.submit();
        }
      }
    }

  }

}
