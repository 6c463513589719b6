/* Stand-in for the maker's connection pool statistics bean: a small working replacement. */
package oracle.ucp.jdbc;

import oracle.ucp.UniversalConnectionPoolStatistics;

/**
 * Counts of a pool's connections at the time the statistics were taken.
 */
public interface JDBCConnectionPoolStatistics extends UniversalConnectionPoolStatistics {

    int getTotalConnectionsCount();
}
