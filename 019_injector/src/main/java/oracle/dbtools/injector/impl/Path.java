package oracle.dbtools.injector.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable path through a directed graph.
 * 
 *
 * @param <V> Type of vertex values.
 * @param <E> Type of edge values.
 */
class Path<V, E> {
    /**
     * A builder used to create immutable {@link Path}s.
     *
     * @param <V> Type of vertex values.
     * @param <E> Type of edge values.
     */
    public static class Builder<V, E> {
        Builder(int startIndex, Vertex<V, E> start, TextRenderer<V, E> textRenderer) {
            this.startIndex = startIndex;
            this.start = start;
            this.textRenderer = textRenderer;
        }
     
        /**
         * Copies the edges of an existing path so that pushes and pops on the builder leave the
         * original path unchanged.
         */
        Builder(Path<V, E> existing) {
            this(existing.startIndex, existing.start, existing.textRenderer);
            edges.addAll(existing.edges);
        }

        public Path<V, E> build() {
            // Copies the deque so the built path is not affected by later changes to this builder.
            Deque<Edge<V, E>> edges = new ArrayDeque<>(this.edges);
            Path<V, E> path = new Path<>(startIndex, start, edges, textRenderer);
            return path;
        }
        
        public boolean contains(V value) {
            if (start.value().equals(value)) {
                return true;
            }
            
            for (Edge<V, E> edge : edges) {
                if (edge.destination().value().equals(value)) {
                    return true;
                }
            }
                
            return false;
        }
        
        /**
         * Removes the last edge traversed to destination path.
         * @see Deque#pop()
         */
        public Builder<V, E> pop() {
            // The deque is used as a stack with the newest edge at the head, so this removes the
            // most recently pushed edge.
            edges.pop();
            return this;
        }
        
        /**
         * Adds an edge to the destination path. 
         *
         * @param value The value of an edge of the current end vertex.
         * @return A builder.
         *
         * @see Deque#push(Object)
         */
        public Builder<V, E> push(E value) {
            // The end of an empty path is its start vertex; otherwise it is the destination of the
            // most recently pushed edge.
            Vertex<V, E> end = start;
            if (edges.size() > 0) {
                end = peek().destination();
            }
            
            boolean found = false;
            // Only the first outgoing edge whose value is equal is taken, so duplicate edge values
            // resolve to the earliest edge in the vertex's edge order.
            for (Edge<V, E> edge : end.edges()) {
                if (edge.value().equals(value)) {
                    found = true;
                    edges.push(edge);
                    break;
                }
            }
            
            if (!found) {
                throw new IllegalArgumentException(value + " is not an edge of: " + end.value());
            }
            
            return this;
        }
        
        /**
         * Adds an edge to this path.
         *
         * @param edge Edge to add.
         * @return A builder.
         *
         * @see Deque#push(Object)
         */
        public Builder<V, E> push(Edge<V, E> edge) {
            Vertex<V, E> end = start;
            if (edges.size() > 0) {
                end = peek().destination();
            }
            
            // The edge must leave the current end vertex, which keeps the path contiguous.
            if (end.edges().contains(edge)) {
                edges.push(edge);
            } else {
                throw new IllegalArgumentException();
            }
            
            return this;
        }
        
        /**
         * Returns a description of the path up to this point.
         */
        @Override
        public String toString() {
            return build().toString();
        }
        
        private Edge<V, E> peek() {
            return edges.peek();
        }
        
        private final Deque<Edge<V, E>> edges = new ArrayDeque<>();

        private final Vertex<V, E> start;
        private final int startIndex;
        private final TextRenderer<V, E> textRenderer;
    }
    
    Path(int startIndex, Vertex<V, E> start, Deque<Edge<V, E>> edges, TextRenderer<V, E> textRenderer) {
        this.startIndex = startIndex;
        this.start = start;
        this.edges = edges;
        this.textRenderer = textRenderer;
    }
    
    /**
     * Returns an iterable over the edges traversed to reach the end of this path.
     * @return An iterable of:
     * <ul>
     * <li>N/A - if this path is empty
     * <li>1..N - where each value is the value of an edge traversed to reach the
     *  destination of this path.
     * </ul>
     */
    public Iterable<E> edges() {
        List<E> values = new ArrayList<>(edges.size());
        // Edges are stored newest first, so the order is reversed to list them from the start of
        // the path toward its end.
        for (Edge<V, E> edge : __Iterables.reverse(edges)) {
            values.add(edge.value());
        }
        return values;
    }
    
    /**
     * Returns the end vertex of this path.
     * @return <ul>
     * <li>{@code null} if this path is empty.
     * <li>otherwise the end vertex associated with the value of the last vertex reached.
     * </ul>
     */
    public Vertex<V, E> end() {
        if (edges.size() > 0) {
            return edges.peek().destination();
        }
        return null;
    }
    
    /**
     * Determines whether this path is semantically equivalent to the provided object.
     * 
     * @param obj An object.
     * @return True if this path has the same description as the object.
     *
     * @see #hashCode()
     * @see #toString()
     */
    @Override
    public boolean equals(Object obj) {
        // Equality compares rendered text, so any object whose toString matches counts as equal;
        // hashCode below uses the same text to stay consistent.
        return obj != null && toString().equals(obj.toString());
}
    
    /**
     * Returns a hash code for this path. This is the same value as that for the path's description.
     * @return A hash code.
     *
     * @see #equals(Object)
     * @see #toString()
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
	}
    
    /**
     * Determines whether this path has no edges.
     * @return {@code true} if this path is empty.
     */
    public boolean isEmpty() {
        return edges.isEmpty();
    }
    
    public Builder<V, E> modify() {
        Builder<V, E> builder = new Builder<>(this);
        return builder;
    }
    
    /**
     * Returns the value of the next edge that would be followed through this path.
     * @return A value.
     */
    public E peek() {
        if (edges.isEmpty()) {
            return null;
        }
        return edges.peek().value();
    }

    public Vertex<V, E> start() {
        return start;
    }

    /**
     * Returns a human-readable description of the path.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        
        TextRenderer.Renderer<V, E> renderer = textRenderer.using(b);
        
        V from = start.value();
        
        if (edges.isEmpty()) {
            renderer.render(from);
        }
        else {
            // Walks from the oldest edge to the newest, so rendering follows the path from its
            // start vertex forward.
            Iterator<Edge<V,E>> iter = edges.descendingIterator();
            while (iter.hasNext()) {
                Edge<V, E> edge = iter.next();
                V to = edge.destination().value();
                E using = edge.value();
                renderer.render(from, to, using);
                from = to;
            }
        }
        
        return renderer.done().toString();
    }
    
    /**
     * Determines whether the path contains a direct cycle - a cycle not 
     * through any prior edges.
     *
     * @return {@code true} if the path contains a direct cycle.
     */
    boolean hasDirectCycle(EdgeChecker<V, E> edgeChecker) {
        // Get the cycle start vertex from the next edge to be followed.
        int startCycleVertex = edges.isEmpty() ? -1 : edges.peek().destinationIndex();
        if (startCycleVertex == -1) {
            return false;
        }
        
        boolean cycleStarted = false;
        // Direct cycle will start at the start vertex.
        if (startIndex == startCycleVertex) {
            cycleStarted = true;
        }
        
        Vertex<V, E> from = start;
        Iterator<Edge<V, E>> iter = edges.descendingIterator();
        while (iter.hasNext()) {
            Edge<V, E> using = iter.next();
            Vertex<V, E> to = using.destination();
            if (!cycleStarted && startCycleVertex == using.destinationIndex()) {
                // The edge entering the cycle's start vertex lies outside the cycle.
                cycleStarted = true;
            } else if (cycleStarted) {
                // One edge the checker refuses to follow makes the whole cycle indirect.
                boolean indirect = !edgeChecker.follow(from.value(), using.value(), to.value());
                if (indirect) {
                    return false;
                }
            }
            from = to;
        }
        return true;
    }

    private final Deque<Edge<V, E>> edges;
    private final Vertex<V, E> start;
    private final int startIndex;
    private final TextRenderer<V, E> textRenderer;

}
