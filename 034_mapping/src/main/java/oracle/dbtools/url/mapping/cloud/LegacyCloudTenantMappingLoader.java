package oracle.dbtools.url.mapping.cloud;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * class makes a cloud tenant mapping loader that uses pool_config table in
 * local DB schema
 *
 */
@Provides
@Priority(1)
@ApplicationScoped
public class LegacyCloudTenantMappingLoader implements TenantMappingLoader,
		JDBCDataSourceLoader {

	/**
	 * Supplies the data source, URL mapping and request mapper builders used to turn a pool_config
	 * row into a mapping.
	 */
	private final DatabaseURLMappings dbMappings;

	private final Log log;

	/**
	 * local DB pool
	 */
	private final DataSourceTarget pool;

	/**
	 * Resolves the schema metadata for a built target; a row whose target has no metadata yields
	 * no mapping.
	 */
	private final SchemaTargets schemas;

	/**
	 * pool to get the pool-config table
	 */
	public static final String POOL_CONFIG = "pool-config";

	/**
	 * container for DB
	 */
	private static final String CONTAINER = "CONTAINER";
	/**
	 * identity domain
	 */
	private static final String IDENTITY_DOMAIN = "IDENTITY_DOMAIN";

	/**
	 * Optional service name to connect to
	 */
	private static final String IDENTITY_SERVICE = "SERVICE_NAME";

	/**
	 * pool to use
	 */
	private static final String POOL_NAME = "POOL_NAME";

	/**
	 * workspace schema name
	 */
	private static final String SCHEMA_NAME = "WORKSPACE_IDENTIFIER";

	/**
	 * TABLE_OR_VIEW_DOES_NOT_EXIST error code - reported as a warning when the
	 * pool_config view is missing
	 */
	private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

	@Inject
	LegacyCloudTenantMappingLoader(final Log log, final DatabaseURLMappings dbMappings, final SchemaTargets schemas) {
		this.log = log;
		this.dbMappings = dbMappings;
		this.schemas = schemas;
		// The pool-config pool is built once at construction; later load calls never rebuild it,
		// so an invalid pool here disables every lookup.
		final DataSourceTarget pool = dbMappings.dataSources()
				.builder(PoolType.PLSQL, POOL_CONFIG).build();
		// if the pool is invalid we can not proceed
		if (pool.isValid()) {
			this.pool = pool;
		} else {
			// A null pool makes load(String) return null for every host instead of failing.
			this.pool = null;
		}
	}

	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id)
			throws IOException {
		// hostName rewrites a trailing .local to .com before the lookup, so both forms find the
		// same row.
		DatabaseURLMapping chosen = load(hostName(id));
		// An absent mapping becomes Optional.empty, never a null TenantMapping.
		return Optional.ofNullable(chosen).map(this::tenantMapping);
	}

	/**
	 * Check if result set has column with a non null value
	 * 
	 * @param columnName
	 *            name of column to check
	 * @param rs
	 *            result set
	 * @return true if has column and its value is not null, otherwise false
	 * @throws SQLException
	 *             if error
	 */
	protected boolean hasColumn(String columnName, ResultSet rs)
			throws SQLException {
		// Column names are compared upper-cased against upper-case constants, so a lower-case
		// column in the view still matches.
		final ResultSetMetaData metaData = rs.getMetaData();
		// JDBC columns are 1-based, hence i + 1; for three columns the loop reads 1, 2 and 3.
		for (int i = 0; i < metaData.getColumnCount(); i++) {
			String name = metaData.getColumnName(i + 1);
			if (columnName.equals(name.toUpperCase())) {
				// A column that exists but holds SQL NULL counts as absent, so optional columns
				// may be missing or null.
				final Object value = rs.getObject(i + 1);
				return value != null;
			}
		}
		return false;
	}

	/**
	 * Load the DatabaseURMapping if not found will return null
	 * 
	 * @param hostName
	 *            find a mapping for the host name
	 * @return the DatabaseURLMapping or null if not found
	 */
	DatabaseURLMapping load(String hostName) {
		// Stays null when the host is null, the pool is unusable, no row matches or any error
		// occurs.
		DatabaseURLMapping chosen = null;
		// Validity is checked again per call because the pool can turn invalid after construction.
		if (hostName != null && (pool != null && pool.isValid())) {
			try (Connection conn = pool.getConnection();) {
				try (PreparedStatement ps = conn
						.prepareStatement("select * from pool_config where regexp_like(?,uri)");) {
					ps.setString(1, hostName);
					try (ResultSet rs = ps.executeQuery();) {
						if (rs.next()) {
							// if the patterns match we presume the one closest
							// to start should
							// match first and not try to score the
							// specificity
							chosen = databaseMapping(hostName, rs);
							// advance past the first row; any further match is ignored
							rs.next();
						}
					}
				}
			} catch (SQLException e) {
				// a missing pool_config table is only reported as a warning
				if (SQLExceptions.getErrorCode(e) == TABLE_OR_VIEW_DOES_NOT_EXIST ) {
					// Only the pool id is logged for a missing view, keeping a known setup gap to
					// one warning line.
					log.warning("The pool_config view was not found in the database schema for: "+pool.id());
				} else {
					log.warning(e);
				}
			} catch (Throwable e) {
				// Any other failure, including runtime errors from building the mapping, is logged
				// and the host is treated as unmapped.
				log.severe(e);
			}
		}
		return chosen;
	}

	/**
	 * Contruct a URLMapping for the configured target. In the pool table we
	 * have service_name container schema name and domain. This needs to set the
	 * DataSourceTarget to the Target that can be constructed from theses value
	 * and set the request mapper for the host.
	 * 
	 * @param host
	 *            host name for the mapper
	 * @param rs
	 *            resultset that has the columns identifying the target and
	 *            schemaIdentifier...
	 * @return DatabaseURLMapping or null if no schema metadata is found
	 * @throws SQLException
	 *             if error occurs
	 */
	private DatabaseURLMapping databaseMapping(final String host,
			final ResultSet rs) throws SQLException {
		final boolean hasIdentityDomain = hasColumn(IDENTITY_DOMAIN, rs);
		final boolean hasServiceName = hasColumn(IDENTITY_SERVICE, rs);
		final boolean hasContainer = hasColumn(CONTAINER, rs);
		// POOL_NAME and WORKSPACE_IDENTIFIER are read unconditionally, so the view must have them;
		// the other three are optional.
		final String poolName = rs.getString(POOL_NAME);
		final String schemaName = rs.getString(SCHEMA_NAME);
		String identityDomain = null;
		String identityService = null;
		String container = null;
		if (hasIdentityDomain) {
			identityDomain = rs.getString(IDENTITY_DOMAIN);
		}
		if (hasContainer) {
			container = rs.getString(CONTAINER);
		}
		if (hasServiceName) {
			identityService = rs.getString(IDENTITY_SERVICE);
		}
		// The target is derived from the pool-config pool with pool, container and schema
		// replaced; a null container is passed through as is.
		DataSourceTarget target = pool.modify().pool(poolName)
				.container(container).schema(schemaName).build();

		SchemaTarget schema = schemas.schemaTarget(target.id());
		// Schema is not found, so no mapping can be created
		if (schema == null) {
			log.severe("*** Could not find schema metadata for: " + target.id());
			return null;

		}
		// The identity domain is applied only when both domain and service name are non-empty; one
		// alone is ignored.
		if (!(NullOrEmpty.nullOrEmpty(identityDomain) || NullOrEmpty
				.nullOrEmpty(identityService))) {
			schema = schema
					.modify().identityDomain(IdentityDomain.identityDomain(identityDomain, identityService)).build();
		}
		// The mapper matches on the possibly rewritten .com host, not the host of the original
		// request.
		RequestMapper mapper = dbMappings.requestMappers().host(host);
		DatabaseURLMapping mapping = dbMappings.builder().mapper(mapper)
				.schema(schema).build();
		return mapping;
	}

	private String hostName(final TenantMappingIdentifier id) {
		final String host = TenantMappingIdentifier.host(id);
		// map a .local host name to its .com form
		if (host != null && host.endsWith(".local")) {
			// replace changes every ".local", not just the suffix; "a.local.b.local" becomes
			// "a.com.b.com".
			return host.replace(".local", ".com");
		}
		return host;
	}

	private TenantMapping tenantMapping(final DatabaseURLMapping mapping) {
		// Loaded mappings are always built as root, so the schema-clearing rule for child lookups
		// in DatabaseTenantMapping applies.
		return new DatabaseTenantMapping(log, mapping, true);
	}

}
