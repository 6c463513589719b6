package oracle.dbtools.injector.impl;

/**
 * Renders single vertices and edges as text.
 */
interface EdgeRenderer<V, E> {
    /**
     * Renders a vertex on its own.
     */
    EdgeRenderer<V, E> render(V vertex);

    /**
     * Renders the edge from src to to carrying the value using.
     */
    EdgeRenderer<V, E> render(V src, V to, E using);
}
