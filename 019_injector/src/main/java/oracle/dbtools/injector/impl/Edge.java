package oracle.dbtools.injector.impl;

/**
 * A directed edge of a graph: its value and the vertex it leads to.
 */
interface Edge<V, E> extends Node<E> {
    /**
     * The value carried by this edge.
     */
    @Override
    E value();

    /**
     * The vertex this edge points at.
     */
    Vertex<V, E> destination();

    /**
     * The index of the destination vertex in its graph.
     */
    int destinationIndex();
}
