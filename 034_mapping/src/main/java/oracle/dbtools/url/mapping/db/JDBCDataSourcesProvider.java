package oracle.dbtools.url.mapping.db;

import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * {@link JDBCDataSources} over every {@link JDBCDataSourceLoader}: they are asked in order and the
 * first data source found wins. A name is resolved as a host name.
 */
@Provides
public class JDBCDataSourcesProvider implements JDBCDataSources {

	@Inject
	JDBCDataSourcesProvider(final Iterable<JDBCDataSourceLoader> loaders) {
		this.loaders = loaders;
	}

	@Override
	public JDBCDataSource dataSource(final String name) {
		// The name is taken as a host, so only data sources keyed by host are found this way.
		final TenantMappingIdentifier id = TenantMappingIdentifier.ofHost(name);
		// Loader order decides which data source wins when more than one knows the name.
		for (final JDBCDataSourceLoader loader : loaders) {
			final Optional<JDBCDataSource> found = loader.dataSource(id);
			if (found.isPresent()) {
				return found.get();
			}
		}
		// Null, not an exception, when no loader has a data source; callers must check for it.
		return null;
	}

	@Override
	public JDBCDataSource defaultDataSource() {
		for (final JDBCDataSourceLoader loader : loaders) {
			final Optional<JDBCDataSource> found = loader.defaultDataSource();
			if (found.isPresent()) {
				return found.get();
			}
		}
		// Null when no loader offers a default.
		return null;
	}

	private final Iterable<JDBCDataSourceLoader> loaders;

}
