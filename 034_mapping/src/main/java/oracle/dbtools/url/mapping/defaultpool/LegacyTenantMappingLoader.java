package oracle.dbtools.url.mapping.defaultpool;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * The mapping of a legacy configuration folder (no {@code databases} folder, so the local pools
 * loader has nothing): a request goes to the mapping of the URL mapping file its first path
 * segment names ({@link FileTenantMappings}), else to the default pool {@value #DEFAULT_POOL}.
 * Asked last, after every other loader.
 */
@Provides
@ApplicationScoped
@Priority(TenantMappingLoader.Priority.LEGACY)
public class LegacyTenantMappingLoader implements TenantMappingLoader {

	@Inject
	LegacyTenantMappingLoader(final Log log, final DatabaseURLMappings dbMappings, final FileTenantMappings files) {
		this.log = log;
		this.dbMappings = dbMappings;
		this.files = files;
	}

	/**
	 * Empty when there is neither a default pool nor a file mapping.
	 */
	@Override
	public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
		// The target is built even when the pool is absent, because its id still names the tenant
		// mapping below.
		final DataSourceTarget target = dbMappings.dataSources().builder(PoolType.PLSQL, DEFAULT_POOL).build();
		// Only an existing default pool gets the catch-all mapping; without it, only file mappings
		// can match.
		final DatabaseURLMapping pool = target.isPresent()
				? dbMappings.builder().mapper(dbMappings.requestMappers().anyPath()).target(target).build()
				: null;
		// With neither a default pool nor any file mapping, this folder yields no tenant mapping
		// at all.
		if (pool == null && files.isEmpty()) {
			return Optional.empty();
		}
		// The host is taken once here, so the file lookups below can match base-url mappings by
		// host.
		final String host = TenantMappingIdentifier.host(id);
		return Optional.of(new DatabaseTenantMapping(log, target.id(), pool, true) {
			@Override
			public Optional<DatabaseTenantMapping> load(final String prefix) {
				// File mappings are tried before the default pool, so a first path segment that
				// names one takes it. With no prefix, only the default pool applies.
				final Optional<DatabaseTenantMapping> file = prefix == null ? Optional.empty() : files.load(host, prefix);
				return file.isPresent() ? file : super.load(prefix);
			}
		});
	}

	/**
	 * The pool of a legacy configuration that serves the requests no other mapping takes.
	 */
	public static final String DEFAULT_POOL = "apex";

	private final DatabaseURLMappings dbMappings;
	private final FileTenantMappings files;
	private final Log log;

}
