/* Stand-in for the maker's connection pool statistics bean: a small working replacement. */
package oracle.ucp.jdbc;

/**
 * Counts of a pool's connections at the time the statistics were taken.
 */
public interface JDBCConnectionPoolStatistics {

    int getAvailableConnectionsCount();

    int getBorrowedConnectionsCount();

    int getTotalConnectionsCount();
}
