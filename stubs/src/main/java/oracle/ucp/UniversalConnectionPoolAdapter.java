/* Stand-in for the maker's connection pool adapter: a small working replacement. */
package oracle.ucp;

/**
 * Something (such as a pool data source) that can make the pool it stands for.
 */
public interface UniversalConnectionPoolAdapter {

    UniversalConnectionPool createUniversalConnectionPool() throws UniversalConnectionPoolException;
}
