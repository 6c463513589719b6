package oracle.dbtools.injector.impl;

/**
 * Decides whether a traversal may cross an edge.
 */
interface EdgeChecker<V, E> {
    /**
     * @return {@code true} if the edge from origin to destination is to be followed.
     */
    boolean follow(V origin, E edge, V destination);
}
