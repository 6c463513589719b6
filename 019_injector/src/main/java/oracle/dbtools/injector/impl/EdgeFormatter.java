package oracle.dbtools.injector.impl;

/**
 * Converts the value of an edge into its string representation.
 */
interface EdgeFormatter<V, E> {
    /**
     * @param value The edge value.
     * @param destination The vertex the edge leads to.
     * @return The text of the edge.
     */
    String apply(E value, V destination);
}
