/*
 * Application-wide source of URL mapping parts: builder() returns a new builder over the injected
 * dependencies on each call, while dataSources() and requestMappers() return the same injected
 * objects every time.
 */
package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Default {@link DatabaseURLMappings}.
 */
@ApplicationScoped
@Provides
public class DatabaseURLMappingsProvider implements DatabaseURLMappings {

	@Inject
	DatabaseURLMappingsProvider(final DatabaseURLMappingDependencies deps, final DataSourceTargets dataSources) {
		this.deps = deps;
		this.dataSources = dataSources;
	}

	@Override
	public DatabaseURLMapping.Builder builder() {
		// A new builder is made on each call rather than one being shared across callers.
		return new DatabaseURLMappingImpl.Builder(deps);
	}

	@Override
	public DataSourceTargets dataSources() {
		return dataSources;
	}

	@Override
	public RequestMappers requestMappers() {
		return deps.requestMappers;
	}

	private final DataSourceTargets dataSources;
	private final DatabaseURLMappingDependencies deps;

}
