/*
 * Keeps the shared output buffer, edge checker and formatters for subclasses, which append to text
 * and format through edgeToString and vertexToString rather than calling the formatters directly.
 */
package oracle.dbtools.injector.impl;

/**
 * Holds the text being built and the checker and formatters that renderers share.
 */
abstract class EdgeRendererBase<V, E> implements EdgeRenderer<V, E> {
    /**
     * The buffer is stored as given, not copied, so renderers built on one StringBuilder all
     * append to the same text.
     */
    protected EdgeRendererBase(StringBuilder text,
                               EdgeChecker<V, E> edgeChecker,
                               EdgeFormatter<V, E> edgeFormatter,
                               VertexFormatter<V> vertexFormatter) {
        this.text = text;
        this.edgeChecker = edgeChecker;
        this.edgeFormatter = edgeFormatter;
        this.vertexFormatter = vertexFormatter;
    }

    protected String edgeToString(E value, V destination) {
        return edgeFormatter.apply(value, destination);
    }

    protected String vertexToString(V vertex) {
        return vertexFormatter.apply(vertex);
    }

    protected final StringBuilder text;
    protected final EdgeChecker<V, E> edgeChecker;
    protected final EdgeFormatter<V, E> edgeFormatter;
    protected final VertexFormatter<V> vertexFormatter;
}
