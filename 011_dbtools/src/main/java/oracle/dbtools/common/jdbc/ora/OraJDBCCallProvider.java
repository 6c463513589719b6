/*
 * Registers a JDBC call provider service that hands out one principal per data source identifier
 * and rewrites one escaped timestamp expression into Oracle syntax. principal() reads a Guava
 * loading cache whose loader builds each principal from the data source targets current at the
 * moment that identifier is first requested.
 */
package oracle.dbtools.common.jdbc.ora;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.BaseJDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCPrincipalImpl;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;

@Service(provides = JDBCCallProvider.class)
public class OraJDBCCallProvider extends BaseJDBCCallProvider {
	
	/**
	 * In Oracle date arithmetic adding 1/24 adds one twenty-fourth of a day, so this is the
	 * current timestamp plus one hour.
	 */
	private static final String SYSTIMESTAMP_1_24 = "SYSTIMESTAMP + 1/24";

	/* timestampadd is not supported by Oracle */
	private static final String CURRENT_TIMESTAMP_1_HOUR = "{fn timestampadd( SQL_TSI_HOUR, 1, CURRENT_TIMESTAMP)}";
	
	public OraJDBCCallProvider() {
	}
	
	/**
	 * Synchronized, so concurrent callers are serialized here as well as by the cache; the first
	 * request for an identifier runs the loader, and later requests return that same principal.
	 */
	@Override
	public synchronized JDBCPrincipal principal(DataSourceIdentifier id) {
		return this.principals.getUnchecked(id);
	}
	
	protected void activate( final ServiceProperties properties ) throws Exception {
		
	}
	
	protected void deactivate( final ServiceProperties properties ) throws Exception {
		
	}
	
	@Override
	protected String translate( final String sql ) {
		// Plain text replacement: only an exact occurrence of the escape, with identical spacing
		// and case, is rewritten, and any other SQL passes through unchanged.
		return sql.replace(CURRENT_TIMESTAMP_1_HOUR, SYSTIMESTAMP_1_24);
	}

    /**
     * Built with no size limit or expiry, so each identifier's principal is kept for the lifetime
     * of the provider.
     */
    private final LoadingCache<DataSourceIdentifier, JDBCPrincipalImpl> principals =
            CacheBuilder.newBuilder()
            .build(new JDBCPrincipalLoader());
    
	private final static class JDBCPrincipalLoader
	extends CacheLoader<DataSourceIdentifier, JDBCPrincipalImpl> {
		@Override
		public JDBCPrincipalImpl load(final DataSourceIdentifier id)
		throws Exception {
			// The targets are looked up on every load rather than once, so each new identifier
			// sees those of the running instance at that time.
			final DataSourceTargets pools = LegacyDataSourceTargets.instance();
			return new JDBCPrincipalImpl(id,pools);
		}
	}
}
