package oracle.dbtools.url.mapping.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.ResolvedTarget;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * {@link DatabaseURLMapping} of a request mapper to a schema target: the matched request gets the
 * target, its schema and, for pool types that inject one, a connection of the target in its scope.
 */
class DatabaseURLMappingImpl extends URLMappingBase implements DatabaseURLMapping {

	private DatabaseURLMappingImpl(final RequestMapper mapper, final DatabaseURLMappingDependencies deps,
			final SchemaTarget schema) {
		super(mapper);
		this.deps = deps;
		this.schema = schema;
	}

	/**
	 * A pool without a schema has a child for each database (PDB) its URL prefix names.
	 */
	@Override
	public DatabaseURLMapping child(final String prefix) {
		final DataSourceTarget target = target();
		if (target.id().schema() != null) {
			return null;
		}
		final ResolvedTarget resolved = target.resolve(prefix);
		if (resolved == null || resolved.target() == null) {
			return null;
		}
		return new Builder(deps).mapper(deps.requestMappers.basePath(resolved.prefix()))
				.schema(deps.schemas.schemaTarget(resolved.target())).build();
	}

	@Override
	public DatabaseURLMapping resolveSchemaType() {
		return this;
	}

	@Override
	public DatabaseURLMapping.Builder modify() {
		return new Builder(deps).mapper(mapper()).schema(schema);
	}

	@Override
	public DataSourceTarget target() {
		return ((HasDataSourceTarget) schema).target();
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj) && obj instanceof DatabaseURLMappingImpl
				&& target().id().equals(((DatabaseURLMappingImpl) obj).target().id());
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + target().id().hashCode();
	}

	@Override
	public String toString() {
		return "DatabaseURLMapping [mapper=" + mapper() + ", target=" + target().id() + "]";
	}

	@Override
	protected void addServices(final ServletRequest request, final Services.Builder services) {
		final DataSourceTarget target = target();
		services.set(DatabaseURLMapping.class, this);
		services.set(SchemaTarget.class, schema);
		services.set(DataSourceTarget.class, target);
		services.set(URLMappingTargetIdentifier.class, URLMappingTargetIdentifier.of(target.id()));
		// the APEX workspace a mapping names is the one its requests are made in
		if (schema.apexWorkspaceIdentifier() != null) {
			services.set(NamedConnections.NAMED_APEX_WORKSPACE_ID_CONSTRAINT,
					new ApexWorkspaceId(target.id(), schema.apexWorkspaceIdentifier()));
		}
		// the pool's settings (read over the global ones) are the configuration of its requests
		final Configuration conf = target.conf();
		if (conf != null) {
			services.set(Configuration.class, conf);
		}
		final PoolType poolType = target.id().poolType();
		// a workspace's requests also get the APEX schema's connection, named as its schema type names it,
		// which on a PL/SQL gateway pool is the gateway's connection too
		final Set<TypeQualifier<Connection>> constraints = new LinkedHashSet<>(poolType.injectionConstraints());
		if (schema.apexWorkspaceIdentifier() != null) {
			constraints.addAll(SchemaType.APEX.injectionConstraints());
			if (poolType == PoolType.PLSQL) {
				constraints.add(NamedConnections.NAMED_PLSQL_CONSTRAINT);
			}
		}
		if (!constraints.isEmpty()) {
			final ConnectionSchemaType type = deps.connectionPatterns.connectionSchemaType(request);
			try {
				final Connection conn = target.inject(services, type == null ? ConnectionSchemaType.DEFAULT : type,
						constraints);
				// the connection of a REST enabled schema is also the one its REST services use
				if (conn != null && poolType.injectsConnection() && (target.id().schemaType().isOrdsEnabled() || ordsEnabled(conn))) {
					for (final TypeQualifier<Connection> constraint : SchemaType.ORDS.injectionConstraints()) {
						services.set(constraint, conn);
					}
				}
			} catch (final ConnectionPoolException e) {
				throw new TargetNotAvailableException(e);
			} catch (final SQLException e) {
				throw new TargetNotAvailableException(ConnectionPoolExceptions.from(target.id(), target.conf(), e));
			}
		}
	}

	/**
	 * Whether the connection's user is a REST enabled schema.
	 */
	private static boolean ordsEnabled(final Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(ORDS_SCHEMA); ResultSet rs = stmt.executeQuery()) {
			return rs.next();
		} catch (final SQLException e) {
			// a database without the product's schema has no REST enabled schemas
			return false;
		}
	}

	private static final String ORDS_SCHEMA = "select parsing_schema from user_ords_schemas";

	private final DatabaseURLMappingDependencies deps;
	private final SchemaTarget schema;

	static final class Builder extends URLMappingBase.BuilderBase implements DatabaseURLMapping.Builder {

		Builder(final DatabaseURLMappingDependencies deps) {
			this.deps = deps;
		}

		@Override
		public DatabaseURLMapping build() {
			return new DatabaseURLMappingImpl(mapper(), deps, schema);
		}

		@Override
		public Builder mapper(final RequestMapper mapper) {
			super.mapper(mapper);
			return this;
		}

		@Override
		public Builder schema(final SchemaTarget schema) {
			this.schema = schema;
			return this;
		}

		/**
		 * Keeps the schema's keys, base path, workspace and identity domain for the new target.
		 */
		@Override
		public Builder target(final DataSourceTarget target) {
			final SchemaTarget.Builder b = deps.schemas.schemaTarget(target).modify();
			if (schema != null) {
				b.cryptoKeys(schema.cryptoKeys()).basePath(schema.basePath())
						.apexWorkspaceIdentifier(schema.apexWorkspaceIdentifier())
						.identityDomain(schema.identityDomain());
			}
			this.schema = b.build();
			return this;
		}

		private final DatabaseURLMappingDependencies deps;
		private SchemaTarget schema;
	}

}
