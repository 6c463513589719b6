package oracle.dbtools.jdbc.pools;

/**
 * Adjusts a {@link JDBCPool} as it is made from its {@link JDBCPoolLocator}.
 */
public interface JDBCPoolFilter {

    /**
     * Returns the pool to use, which may be the argument itself.
     */
    JDBCPool apply(JDBCPool existing);

    /** The filter that leaves the pool as it is. */
    JDBCPoolFilter NONE = existing -> existing;
}
