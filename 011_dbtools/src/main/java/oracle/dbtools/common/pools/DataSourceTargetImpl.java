/*
 * Represents one pool target, named by a DataSourceIdentifier, and turns it into connections,
 * configuration and validity. Every call asks the injected DataSourceProvider again rather than
 * keeping a result. Connections come from a fresh DataSourceConnection wrapped around the pool
 * looked up for this identifier. Variants of a target, such as another service, container, pool
 * type or schema, are made through the Builder that modify() returns. resolve() uses those
 * variants to probe for a pluggable database named by a prefix, trying a configured service name
 * suffix first and container switching second.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.inject.Provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

class DataSourceTargetImpl extends SchemaConnectionFactoryBase implements DataSourceTarget {

  /**
   * Passed on to every variant built through modify(), so all derived targets share the same log
   * and data source providers.
   */
  private final Dependencies deps;

  /**
   * The log from deps goes to the base class together with the identifier. Instances come from
   * DataSourceTargetsProvider, the static builder() or Builder.build().
   */
  DataSourceTargetImpl(final Dependencies deps, final DataSourceIdentifier id) {
    super(deps.log(), id);

    this.deps = deps;
  }

  //
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾
  // Public API.
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾

  @Override public Configuration conf() {
    // May be null when the pool lookup fails and the failure carries no configuration; see
    // Dependencies.conf.
    final Configuration conf = this.deps.conf(this.id());

    return conf;
  }

  @Override public ConnectionDescriptor connectionDescriptor() throws SQLException {
    // Builds a new DataSourceConnection on each call, so the descriptor reflects the pool as
    // currently provided. A failed pool lookup surfaces as SQLException.
    return this.dataSourceConnection().descriptor();
  }

  @Override public Throwable error() {
    // The error comes from the provider's validity check for this identifier.
    return this.validity(this.id()).error();
  }

  @Override public Connection get() throws SQLException {
    // Delegates to the inherited no-argument getConnection().
    return this.getConnection();
  }

  @Override public Connection getConnection(final ConnectionSchemaType userType) throws SQLException {
    final DataSourceConnection dataSourceConnection = this.dataSourceConnection();
    final Connection connection = dataSourceConnection.getConnection(userType);

    return connection;
  }

  @Override public boolean isPresent() {
    // resolvePLSQLChildrenViaApexListener uses this to test whether an APEX listener variant of
    // the pool exists.
    return this.validity(this.id()).validity().isPresent();
  }

  @Override public boolean isValid() {
    return this.validity().isValid();
  }

  @Override public Log log() {
    return this.deps.log();
  }

  @Override public DataSourceTargetImpl.Builder modify() {
    // The builder starts from a copy of this identifier; building without any change hands back
    // this same instance.
    return new DataSourceTargetImpl.Builder(this.deps, this);
  }

  public DatabasePool pool() throws SQLException {
    // Looked up on every call with no caching; a failure in the provider propagates as
    // SQLException.
    return this.deps.dataSources().dataSource(this.id());
  }

  @Override public ResolvedTarget resolve(final String prefix) {
    // The result stays null in several cases: the prefix is null or empty, the target already
    // names a service or container, neither strategy applies, or the probed PDB is not valid.
    ResolvedTarget resolved = null;

    if (prefix != null) {
      // The prefix is treated as a possible PDB identifier.
      final String maybePDBIdentifier = prefix;

      // A target already pinned to a service or container is not re-targeted, so the prefix is
      // ignored.
      final boolean alreadyHasServiceIdentifier = (this.id().service() != null) || (this.id().container() != null);

      if (! alreadyHasServiceIdentifier && ! NullOrEmpty.nullOrEmpty(maybePDBIdentifier)) {
        // When a "serviceNameSuffix" is configured, the prefix combined with that suffix
        // forms the service name of the PDB.
        final String serviceNameSuffix = this.serviceNameSuffix();

        // The service suffix takes precedence over container switching. The container path
        // upper-cases the prefix, so "sales" probes container "SALES".
        if (serviceNameSuffix != null) {
          // Example: prefix "sales" with suffix "_svc" gives the service name "sales_svc".
          final StringBuilder b = new StringBuilder();

          b.append(maybePDBIdentifier);
          b.append(serviceNameSuffix);

          final String fullyQualifiedServiceName = b.toString();
          final DataSourceTarget pdbPool = this.modify().service(fullyQualifiedServiceName).build();

          // checkValidity may throw a ConnectionPoolException instead of returning null.
          resolved = this.checkValidity(maybePDBIdentifier, pdbPool);
        } else if (this.supportsContainerSwitch()) {
          // Otherwise fall back to switching the container by name.
          final DataSourceTarget pdbPool = this.modify().container(maybePDBIdentifier.toUpperCase()).build();

          resolved = this.checkValidity(maybePDBIdentifier, pdbPool);
        }
      }
    }

    return resolved;
  }

  @Override public boolean supportsSchemaResolution() {
    final Log log = this.deps.log();

    try {
      final ConnectionDescriptor descriptor = this.dataSourceConnection().descriptor();

      // PL/SQL pools without descriptor support may still resolve schemas through an APEX listener
      // pool.
      return descriptor.supportsSchemaResolution() || this.resolvePLSQLChildrenViaApexListener();
    }
    catch (final SQLException exception) {
      // A failure to obtain the descriptor is logged at fine level and treated as no support, not
      // as an error.
      log.fine(exception);

      return false;
    }
  }

  @Override public Validity validity() {
    return this.validity(this.id()).validity();
  }

  //
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾
  // SchemaConnectionFactoryBase implementation.
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾

  @Override protected PoolDataSource dataSource() throws SQLException {
    // The base class reaches the UCP pool data source through this, so every pool access goes
    // through the provider lookup.
    return this.pool().dataSource();
  }

  //
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾
  // PRIVATE IMPL.
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾

  private ResolvedTarget checkValidity(final String maybePDBIdentifier, final DataSourceTarget pdbPool) {
    // Maps the probed target's validity to a result. VALID yields a ResolvedTarget, and
    // NOT_PRESENT is logged and yields null. For any other state, a ConnectionPoolException is
    // rethrown, while other errors are only logged and yield null.
    ResolvedTarget resolved = null;

    switch (pdbPool.validity()) {
      case VALID:
        resolved = resolved(maybePDBIdentifier, pdbPool);

        break;

      case NOT_PRESENT:
        this.deps.log().fine("No PDB named: " + pdbPool.id() + " exists");

        break;

      default:
        final Throwable error = pdbPool.error();

        if (error instanceof ConnectionPoolException) {
          // Pool failures propagate to the caller of resolve rather than being reported as a
          // missing PDB.
          throw ((ConnectionPoolException) pdbPool.errorAs(ConnectionPoolException.class));
        } else {
          this.deps.log().fine("Error accessing PDB named: " + pdbPool.id());
          this.deps.log().fine(error);
        }

        break;
    }

    return resolved;
  }

  private DataSourceConnection dataSourceConnection() throws SQLException {
    final DatabasePool pool = this.pool();
    final Log log = this.deps.log();
    // A new wrapper on every call; nothing is kept between calls.
    final DataSourceConnection dataSourceConnection = new DataSourceConnection(log, pool, this.id());

    return dataSourceConnection;
  }

  private boolean resolvePLSQLChildrenViaApexListener() {
    boolean resolved = false;

    // A PL/SQL pool can resolve schemas when a matching APEX listener pool is present.
    if (PoolType.PLSQL == this.id().poolType()) {
      // Same identifier with only the pool type switched to APEX_LISTENER; presence of that pool
      // decides the result.
      final DataSourceTarget apexListener = this.modify().poolType(PoolType.APEX_LISTENER).build();

      resolved = apexListener.isPresent();
    }

    return resolved;
  }

  /**
   * Reads "db.serviceNameSuffix" from this pool's configuration; returns null when no
   * configuration is available.
   */
  private final String serviceNameSuffix() {
    final Configuration conf = this.conf();
    final String value;
    
    if (conf != null) {
      value = conf.get("db.serviceNameSuffix");
    }
    else {
      value = null;
    }
    
    return value;
  }

  private boolean supportsContainerSwitch() {
    final Log log = this.deps.log();
    boolean result = false;

    try {
      // Any lookup or descriptor failure is logged at fine level and reported as no support.
      result = this.dataSourceConnection().descriptor().supportsContainerSwitch();
    }
    catch (final ConnectionPoolException | SQLException exception) {
      log.fine(exception);
    }

    return result;
  }

  private MaybeValid<DataSourceIdentifier> validity(final DataSourceIdentifier id) {
    return this.deps.dataSources().validity(id);
  }

  public static DataSourceTargetImpl.Builder builder(final Dependencies deps, final String pool) {
    // Starts from an identifier naming only the pool. If the caller changes nothing, build()
    // returns this bare-pool instance.
    final DataSourceTargetImpl existing = new DataSourceTargetImpl(deps, DataSourceIdentifier.builder(pool).build());

    return new DataSourceTargetImpl.Builder(deps, existing);
  }

  //
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾
  // TYPES.
  // ‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾

  static class Builder implements DataSourceTarget.Builder {

    /**
     * A mutable copy of the existing identifier; every setter below writes into it.
     */
    private final DataSourceIdentifier.Builder connection;
    private final Dependencies deps;
    private final DataSourceTargetImpl existing;

    private Builder(final Dependencies deps, final DataSourceTargetImpl existing) {
      // A null deps or existing fails fast here with NullPointerException.
      Objects.requireNonNull(deps);
      Objects.requireNonNull(existing);

      this.deps = deps;
      this.existing = existing;
      this.connection = existing.id().modify();
    }

    @Override public DataSourceTarget build() {
      final DataSourceTarget built;

      // If the identifier was not modified, the existing instance is returned.
      if (this.connection.isModified()) {
        // modify().service("x").build() yields a new target, whereas modify().build() yields the
        // existing object.
        built = new DataSourceTargetImpl(this.deps, this.connection.build());
      } else {
        built = this.existing;
      }

      return built;
    }

    @Override public DataSourceTargetImpl.Builder container(final String container) {
      this.connection.container(container);

      return this;
    }

    @Override public DataSourceTargetImpl.Builder pool(final String pool) {
      this.connection.pool(pool);

      return this;
    }

    @Override public DataSourceTargetImpl.Builder poolType(final PoolType poolType) {
      this.connection.poolType(poolType);

      return this;
    }

    @Override public DataSourceTargetImpl.Builder schema(final String schema) {
      this.connection.schema(schema);

      return this;
    }

    @Override public DataSourceTargetImpl.Builder schema(final String schema, final String password) {
      this.connection.schema(schema, password);

      return this;
    }

    @Override public DataSourceTargetImpl.Builder schemaType(final SchemaType schemaType) {
      this.connection.schemaType(schemaType);

      return this;
    }

    @Override public DataSourceTargetImpl.Builder service(final String service) {
      this.connection.service(service);

      return this;
    }

  }

  /**
   * Holds providers and resolves them on each use, so every call sees the instance currently
   * provided.
   */
  static class Dependencies {

    private final Provider<DataSourceProvider> dataSources;
    private final Provider<Log>                log;

    Dependencies(final Provider<Log> log, final Provider<DataSourceProvider> dataSources) {
      this.log = log;
      this.dataSources = dataSources;
    }

    public Log log() {
      return this.log.get();
    }

    Configuration conf(final DataSourceIdentifier id) {
      Configuration conf = null;

      try {
        // When the lookup throws a ConnectionPoolException that carries a configuration, that
        // configuration is still returned. This lets callers such as serviceNameSuffix read
        // settings for a failed pool.
        conf = this.dataSources().dataSource(id).conf();
      }
      catch (final ConnectionPoolException e) {
        if (e instanceof HasConfiguration) {
          conf = ((HasConfiguration) e).conf();

        } else {
          this.log.get().fine(e);
        }
      }
      catch (final Throwable t) {
        // Catching Throwable means any other failure ends in a null configuration instead of
        // propagating.
        this.log.get().fine(t);
      }

      return conf;
    }

    private DataSourceProvider dataSources() {
      return this.dataSources.get();
    }

  }

}
