/* Stand-in for the maker's connection pool statistics: a small working replacement. */
package oracle.ucp;

/**
 * Counts of a pool's connections at the time the statistics were taken.
 */
public interface UniversalConnectionPoolStatistics {

    int getAvailableConnectionsCount();

    int getBorrowedConnectionsCount();
}
