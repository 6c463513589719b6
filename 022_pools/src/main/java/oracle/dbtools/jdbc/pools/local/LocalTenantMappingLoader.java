/*
 * Resolves tenant mappings and JDBC data sources from pools configured on the local file system.
 * The constructor checks the pools folder once. If the folder exists, it builds a default mapping
 * and a host index of tenanted pools. If the folder is missing or setup fails, both stay empty and
 * any failure is logged. load looks up the request host in that index and builds a host-specific
 * mapping when a pool claims the host, otherwise it returns the default mapping. dataSource and
 * defaultDataSource turn these mappings into data sources through the shared tenant mappings
 * service.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * A {@link TenantMappingLoader} and {@link JDBCDataSourceLoader} that supports configuration of <tt>Local</tt>
 * pools resource modules on the <tt>Local</tt> file system.
 * <p>
 * To use this mapping loader, configure files in standard resource module directories.
 */
@Provides
@ApplicationScoped
@Priority(1000)
public class LocalTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader  {
	/**
	 * Empty when the pools folder is absent or the default mapping could not be built; load
	 * returns it for any host without its own pool.
	 */
	private final Optional<TenantMapping> defaultMapping;
	private final LocalDependencies deps;
	private final RequestMappers requestMappers;
	/**
	 * Empty when the pools folder is absent, when setup throws, or when LocalTenants.from returns
	 * null; while empty, dataSource always yields empty and load always falls back to the default
	 * mapping.
	 */
	private final Optional<LocalTenants> localTenants;

	@Inject
	LocalTenantMappingLoader(LocalDependencies deps, RequestMappers requestMappers) {
		Optional<TenantMapping> defaultMapping = Optional.empty();
		Optional<LocalTenants> localTenants = Optional.empty();
		Path poolsFolder = deps.poolsFolder();
		// Both fields are set inside one try block, so a failure in LocalTenants.from after the
		// default mapping was built still keeps that default; catching Throwable leaves the loader
		// usable without tenants instead of failing injection.
		if (poolsFolder != null && Files.exists(poolsFolder)) {
			try {
				defaultMapping = Optional.of(new DefaultLocalTenantMapping(deps, requestMappers));
				localTenants = Optional.ofNullable(LocalTenants.from(deps));
			}
			catch(Throwable t) {
				deps.log().severe(t);
			}
		}
		this.defaultMapping = defaultMapping;
		this.localTenants = localTenants;
		this.deps = deps;
		this.requestMappers = requestMappers;
	}

	@SuppressWarnings("UseSpecificCatch")
	@Override
	public Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
		if (this.localTenants.isPresent()) {
			try {
				// An IOException from load is logged as a warning and reported as no data source
				// rather than propagated to the caller.
				return this.load(id).map(deps.tenantMappings()::dataSource);
			}
			catch(IOException e) {
				deps.log().warning(e);
				return Optional.empty();
			}
		}
		else return Optional.empty();
	}

	@Override
	public Optional<JDBCDataSource> defaultDataSource() {
		// Does not consult localTenants, so a default data source exists whenever the default
		// mapping was built, even with no tenanted pools.
		return this.defaultMapping.map(deps.tenantMappings()::dataSource);
	}

	@SuppressWarnings("UseSpecificCatch")
	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
		if (this.localTenants.isPresent()) {
			LocalTenants localTenants = this.localTenants.get();
			// LocalTenants matches hosts caselessly, so "HOST-A" and "host-a" reach the same pool.
			String host = TenantMappingIdentifier.host(id);
			JDBCPoolLocator locator = localTenants.locator(host);
			// Does there exist a tenant for this host ?
			if (locator != null) {
				// If so, make a mapping using the request mapper for this host and the locator
				RequestMapper mapper = this.requestMappers.host(host);
				TenantMapping tm = deps.tenantMappings().mapping(mapper, locator);
				return Optional.of(tm);
			}
		}
		// Reached both when no tenant index exists and when no pool claims this host; the result
		// may itself be empty.
		return this.defaultMapping;
	}

}
