/* Stand-in for the maker's connection pool: a small working replacement. */
package oracle.ucp;

/**
 * A named pool of connections, as the pool manager knows it.
 */
public interface UniversalConnectionPool {

    String getName();

    UniversalConnectionPoolLifeCycleState getLifeCycleState();

    UniversalConnectionPoolStatistics getStatistics();

    void start() throws UniversalConnectionPoolException;

    void stop() throws UniversalConnectionPoolException;

    /**
     * Close the idle connections, so new ones are opened as needed.
     */
    void purge() throws UniversalConnectionPoolException;
}
