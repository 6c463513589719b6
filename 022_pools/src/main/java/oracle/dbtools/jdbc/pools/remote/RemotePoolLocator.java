/*
 * Adapts one remote mapping result into a pool locator. The constructor derives a remote-type data
 * source identifier from the mapping's pool name, container and schema. It also pairs the pool
 * settings with the response's entity version. Both values stay fixed for the life of the locator.
 * The tenant is worked out again on each call, from the pool's explicit tenant or else from its
 * name, and poolFilter uses it to stamp that tenant onto pools.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifiers;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;

class RemotePoolLocator implements JDBCPoolLocator {
	private final DataSourceIdentifier id;
	private final RemoteMapping mapping;
	private final VersionedConfiguration settings;

	RemotePoolLocator(RemoteMapping mapping, HttpEntityVersion entityVersion) {
		this.mapping = mapping;
		// Requires mapping.database and its pool to be non-null; otherwise construction fails with
		// a NullPointerException.
		this.id =
			DataSourceIdentifier
				.builder(mapping.database.pool.name)
				.poolType(PoolType.REMOTE)
				.container(mapping.database.container)
				.schemaType(SchemaType.ORDS)
				.schema(mapping.database.schema)
				.build();
		// Keeps the settings together with the entity version of the response they arrived in.
		this.settings = new VersionedConfiguration(mapping.database.pool.settings, entityVersion);
	}

	@Override
	public VersionedConfiguration conf() {
		return this.settings;
	}

	@Override
	public DataSourceIdentifier id() {
		return this.id;
	}

	@Override
	public JDBCPoolFilter poolFilter() {
		TenantIdentifier tenant = tenant(this.mapping);
		// A null tenant leaves pools unchanged through NONE; otherwise every pool passed to the
		// filter is rebuilt with this tenant set.
		if (tenant == null)
			return JDBCPoolFilter.NONE;
		return new JDBCPoolFilter() {
			@Override
			public JDBCPool apply(JDBCPool existing) {
				return existing.modify().tenant(tenant).build();
			}
		};
	}

	@Override
	public Optional<TenantIdentifier> tenant() {
		return Optional.ofNullable(tenant(this.mapping));
	}

	@Override
	public String toString() {
		return "RemotePoolLocator [id=" + this.id + ", mapping=" + this.mapping + "]";
	}

	private TenantIdentifier tenant(RemoteMapping mapping) {
		// An explicit tenant always takes precedence over anything inferred from the pool name.
		String explicit = mapping.database.pool.tenant;
		if (explicit == null) {
			// No explicit tenant ID specified.  Try to infer from name instead.
			String implicit = mapping.database.pool.name;
			// See if the pool name follow the conventional "<tenant>-<pool>" pattern.
			int dash = implicit.lastIndexOf('-');
			// lastIndexOf takes the final dash, so "t1-hr-main" yields tenant "t1-hr"; a name with
			// no dash, such as "t1", is used whole as the tenant.
			if (dash != -1) {
				// Only the "<tenant>" part is retained
				String prefix = implicit.substring(0, dash);
				return TenantIdentifiers.valueOf(prefix);
			}
			else
				// Otherwise the name is assumed to be the tenant
				return TenantIdentifiers.valueOf(implicit);
		}
		else
			return TenantIdentifiers.valueOf(explicit);
	}

}
