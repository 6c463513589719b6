/* Stand-in for the maker's connection pool data source factory: a small working replacement. */
package oracle.ucp.jdbc;

public abstract class PoolDataSourceFactory {

    private PoolDataSourceFactory() {
    }

    public static PoolDataSource getPoolDataSource() {
        return new PoolDataSourceImpl();
    }
}
