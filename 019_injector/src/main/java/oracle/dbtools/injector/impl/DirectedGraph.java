/*
 * Builds a graph once through Builder, then serves lookups and traversals over it. The builder
 * gives each vertex value an index in first-seen order and stores deduplicated outgoing links per
 * index. The private constructor turns these into GraphVertex and GraphEdge objects, recording
 * each edge on its source's edge list, on its destination's incoming list and, when the
 * EdgeChecker accepts it, on its source's followed list. followedVertices is a parallel list of
 * views exposing only followed edges, which traversals walk, while GraphVisitor hands visitors the
 * full vertex at the same index. Under the REPORT policy, build runs cycle detection on the
 * finished graph and fails on any cycle found.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable directed graph whose vertices are addressed by index. Traversals only cross the
 * edges that the graph's {@link EdgeChecker} follows, but visitors see every edge of a vertex.
 *
 * @param <V> Type of vertex values.
 * @param <E> Type of edge values.
 */
class DirectedGraph<V, E> implements VertexLookup<V, E> {
    /**
     * What building a graph does about the cycles it contains.
     */
    enum CyclePolicy {
        /** Cycles crossing only followed edges fail the build. */
        REPORT,
        /** Cycles are left for traversals to find. */
        IGNORE
    }

    /**
     * Settings and vertices may be given in any order; build reads the checker, formatters and
     * policy only when it runs.
     */
    static class Builder<V, E> {
        private Builder() {
        }

        DirectedGraph<V, E> build() throws DirectedGraphCycleException {
            // The graph is built first because cycle detection works on its followed views.
            final DirectedGraph<V, E> graph = new DirectedGraph<>(this);

            if (CyclePolicy.REPORT == cyclePolicy) {
                final Set<Path<V, E>> cycles = graph.cycles();
                if (!cycles.isEmpty()) {
                    throw new DirectedGraphCycleException(cycles);
                }
            }
            return graph;
        }

        /**
         * Adds an edge from one value to another, adding either vertex that is not present yet.
         */
        Builder<V, E> connect(V from, V to, E value) {
            final int source = vertexIndex(from);
            final int destination = vertexIndex(to);
            final List<Link<E>> outgoing = edges.get(source);
            for (Link<E> existing : outgoing) {
                // An edge is a duplicate only with the same destination and an equal value, nulls
                // included; e.g. connect(a, b, x) twice keeps one link, but connect(a, b, y) then
                // adds a parallel one.
                if (destination == existing.destination && Objects.equals(value, existing.value)) {
                    return this;
                }
            }
            outgoing.add(new Link<>(destination, value));
            return this;
        }

        Builder<V, E> cyclePolicy(CyclePolicy cyclePolicy) {
            this.cyclePolicy = cyclePolicy;
            return this;
        }

        Builder<V, E> edgeChecker(EdgeChecker<V, E> edgeChecker) {
            this.edgeChecker = edgeChecker;
            return this;
        }

        Builder<V, E> edgeFormatter(EdgeFormatter<V, E> edgeFormatter) {
            this.edgeFormatter = edgeFormatter;
            return this;
        }

        /**
         * Adds a vertex without edges, unless it is present already.
         */
        Builder<V, E> vertex(V value) {
            vertexIndex(value);
            return this;
        }

        Builder<V, E> vertexFormatter(VertexFormatter<V> vertexFormatter) {
            this.vertexFormatter = vertexFormatter;
            return this;
        }

        private int vertexIndex(V value) {
            // Null vertex values are rejected with NullPointerException.
            Objects.requireNonNull(value);
            Integer index = indexes.get(value);
            if (index == null) {
                // The new index is the current count, so indexes run 0, 1, 2 in first-seen order,
                // and adding an empty edge list in step keeps edges.get(index) the outgoing list
                // of that vertex.
                index = values.size();
                indexes.put(value, index);
                values.add(value);
                edges.add(new ArrayList<>());
            }
            return index;
        }

        /**
         * By default cycles fail the build, every edge is followed, and vertices and edges print
         * with String.valueOf.
         */
        private CyclePolicy cyclePolicy = CyclePolicy.REPORT;
        private EdgeChecker<V, E> edgeChecker = (origin, edge, destination) -> true;
        private EdgeFormatter<V, E> edgeFormatter = (edge, destination) -> String.valueOf(edge);
        private final List<List<Link<E>>> edges = new ArrayList<>();
        private final Map<V, Integer> indexes = new HashMap<>();
        private final List<V> values = new ArrayList<>();
        private VertexFormatter<V> vertexFormatter = String::valueOf;
    }

    /**
     * An edge recorded by the builder: the destination index and the edge value.
     */
    private static final class Link<E> {
        Link(int destination, E value) {
            this.destination = destination;
            this.value = value;
        }

        final int destination;
        final E value;
    }

    private DirectedGraph(Builder<V, E> builder) {
        this.edgeChecker = builder.edgeChecker;
        this.textRenderer = new TextRendererImpl<>(builder.edgeChecker, builder.edgeFormatter, builder.vertexFormatter);
        // A copy, so later changes through the builder do not reach this graph's lookups.
        this.indexes = new HashMap<>(builder.indexes);

        final List<GraphVertex> vertices = new ArrayList<>(builder.values.size());
        for (V value : builder.values) {
            // Each GraphVertex takes its list position as index, the same index the builder gave
            // its value.
            vertices.add(new GraphVertex(vertices.size(), value));
        }
        for (GraphVertex from : vertices) {
            for (Link<E> link : builder.edges.get(from.index)) {
                final E value = link.value;
                final GraphVertex to = vertices.get(link.destination);
                final GraphEdge connection = new GraphEdge(from.index, value, to);
                from.edges.add(connection);
                // Incoming lists hold only edge values, not sources, and count every edge whether
                // followed or not.
                to.incoming.add(value);
                // Every edge stays in edges; only those the checker accepts also go in followed,
                // which is all the traversals see.
                if (edgeChecker.follow(from.value, value, to.value)) {
                    from.followed.add(connection);
                }
            }
        }

        final List<Vertex<V, E>> followed = new ArrayList<>(vertices.size());
        for (GraphVertex vertex : vertices) {
            // followedVertices.get(i) views vertices.get(i), so traversals and visitors share
            // indexes.
            followed.add(vertex.followedView());
        }
        this.vertices = Collections.unmodifiableList(vertices);
        this.followedVertices = Collections.unmodifiableList(followed);
    }

    /**
     * @return The index of the vertex holding the value, or -1 if there is none.
     */
    int index(V value) {
        final Integer index = indexes.get(value);
        return index == null ? -1 : index;
    }

    /**
     * Visits the vertices reachable from the start vertex, each after all of its descendants.
     */
    void postOrderTraversal(Visitor<V, E> visitor, int startVertex) {
        // The traversal walks followedVertices, and GraphVisitor swaps in the full vertex before
        // the caller's visitor sees it.
        new PostOrderTraversal<>(followedVertices, textRenderer).accept(new GraphVisitor(visitor), startVertex);
    }

    /**
     * Visits the vertices reachable from the start vertex, each before its descendants.
     */
    void preOrderTraversal(Visitor<V, E> visitor, int startVertex) {
        new PreOrderTraversal<>(followedVertices).accept(new GraphVisitor(visitor), startVertex);
    }

    /**
     * @return The indexes of the vertices without outgoing edges.
     */
    Set<Integer> roots() {
        // A vertex counts only if it has no outgoing edge at all, followed or not; the linked set
        // lists indexes in ascending order.
        final Set<Integer> roots = new LinkedHashSet<>();
        for (GraphVertex vertex : vertices) {
            if (vertex.edges.isEmpty()) {
                roots.add(vertex.index);
            }
        }
        return roots;
    }

    int size() {
        return vertices.size();
    }

    /**
     * @return The indexes of the vertices without incoming edges.
     */
    Set<Integer> terminals() {
        final Set<Integer> terminals = new LinkedHashSet<>();
        for (GraphVertex vertex : vertices) {
            // Any incoming edge, followed or not, keeps a vertex out; e.g. in a -> b only a is
            // listed.
            if (vertex.incoming.isEmpty()) {
                terminals.add(vertex.index);
            }
        }
        return terminals;
    }

    @Override
    public String toString() {
        // Renders every vertex with all of its edges, not just the followed ones.
        return textRenderer.using(new StringBuilder()).render(vertices).done().toString();
    }

    @Override
    public Vertex<V, E> vertex(int index) throws ArrayIndexOutOfBoundsException {
        // Negative and too-large indexes are both reported as ArrayIndexOutOfBoundsException
        // carrying the index.
        if (index < 0 || index >= vertices.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return vertices.get(index);
    }

    /**
     * Finds the cycles crossing only followed edges, starting from the vertices nothing points at
     * and then from any vertex not reached yet.
     */
    private Set<Path<V, E>> cycles() {
        final Set<Path<V, E>> cycles = new LinkedHashSet<>();
        // Marks every vertex that any traversal so far has visited, so the second pass starts only
        // where the first did not reach.
        final boolean[] reached = new boolean[vertices.size()];
        final Visitor<V, E> finder = new Visitor<V, E>() {
            @Override
            public boolean cycle(Path<V, E> cycle) {
                // A cycle is kept only if hasDirectCycle confirms it under the same edge checker;
                // the finder returns true either way.
                if (cycle.hasDirectCycle(edgeChecker)) {
                    cycles.add(cycle);
                }
                return true;
            }

            @Override
            public TraversalStatus visit(int index, Vertex<V, E> vertex) {
                reached[index] = true;
                return TraversalStatus.CONTINUE;
            }
        };

        final PostOrderTraversal<V, E> traversal = new PostOrderTraversal<>(followedVertices, textRenderer);
        for (int start : terminals()) {
            traversal.accept(finder, start);
        }
        // Vertices not reachable from a vertex without incoming edges are tried here; e.g. in a ->
        // b -> a every vertex has an incoming edge, terminals() is empty, and only this loop finds
        // the cycle.
        for (int start = 0; start < reached.length; ++start) {
            if (!reached[start]) {
                traversal.accept(finder, start);
            }
        }
        return cycles;
    }

    /**
     * Hands visitors the vertex with all of its edges, while the traversal walks the followed
     * edges only.
     */
    private final class GraphVisitor implements Visitor<V, E> {
        GraphVisitor(Visitor<V, E> visitor) {
            this.visitor = visitor;
        }

        @Override
        public boolean cycle(Path<V, E> cycle) {
            return visitor.cycle(cycle);
        }

        @Override
        public TraversalStatus visit(Edge<V, E> element) {
            return visitor.visit(element);
        }

        @Override
        public TraversalStatus visit(int sourceIndex, Vertex<V, E> vertex) {
            // The vertex handed in by the traversal is a followed view; the one at the same index
            // in vertices is passed instead, so visitors see every edge.
            return visitor.visit(sourceIndex, vertices.get(sourceIndex));
        }

        private final Visitor<V, E> visitor;
    }

    private final class GraphEdge implements Edge<V, E> {
        GraphEdge(int source, E value, GraphVertex destination) {
            this.source = source;
            this.value = value;
            this.destination = destination;
        }

        @Override
        public Vertex<V, E> destination() {
            return destination;
        }

        @Override
        public int destinationIndex() {
            return destination.index;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DirectedGraph.GraphEdge)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            final GraphEdge other = (GraphEdge) obj;
            // Edges are equal by source index, destination index and value, matching hashCode.
            return source == other.source && destination.index == other.destination.index
                    && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, destination.index, value);
        }

        @Override
        public String toString() {
            return vertices.get(source).value + " -> " + destination.value + " [" + value + "]";
        }

        @Override
        public E value() {
            return value;
        }

        private final GraphVertex destination;
        private final int source;
        private final E value;
    }

    private final class GraphVertex implements Vertex<V, E> {
        GraphVertex(int index, V value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public Collection<Edge<V, E>> edges() {
            return Collections.unmodifiableList(edges);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Vertex)) {
                return false;
            }
            // Vertices are equal by value alone, against any Vertex, so a followed view and its
            // full vertex compare equal both ways.
            return Objects.equals(value, ((Vertex<?, ?>) obj).value());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public Collection<E> incomingEdges() {
            return Collections.unmodifiableList(incoming);
        }

        @Override
        public boolean isOrphan() {
            // Counts all edges, so a vertex whose edges are all unfollowed is still not an orphan.
            return edges.isEmpty() && incoming.isEmpty();
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        @Override
        public V value() {
            return value;
        }

        /**
         * The same vertex seen with only the edges that traversals follow.
         */
        Vertex<V, E> followedView() {
            // The view shares this vertex's followed list and delegates every other member to it;
            // only edges() differs.
            final GraphVertex self = this;
            return new Vertex<V, E>() {
                @Override
                public Collection<Edge<V, E>> edges() {
                    return Collections.unmodifiableList(followed);
                }

                @Override
                public boolean equals(Object obj) {
                    return self.equals(obj);
                }

                @Override
                public int hashCode() {
                    return self.hashCode();
                }

                @Override
                public Collection<E> incomingEdges() {
                    return self.incomingEdges();
                }

                @Override
                public boolean isOrphan() {
                    return self.isOrphan();
                }

                @Override
                public String toString() {
                    return self.toString();
                }

                @Override
                public V value() {
                    return value;
                }
            };
        }

        /**
         * All outgoing edges in link order; followed holds the subset the checker accepted, in the
         * same order, and incoming holds the values of edges arriving here.
         */
        private final List<Edge<V, E>> edges = new ArrayList<>();
        private final List<Edge<V, E>> followed = new ArrayList<>();
        private final List<E> incoming = new ArrayList<>();
        private final int index;
        private final V value;
    }

    static <V, E> Builder<V, E> builder() {
        return new Builder<>();
    }

    private final EdgeChecker<V, E> edgeChecker;
    private final List<Vertex<V, E>> followedVertices;
    private final Map<V, Integer> indexes;
    private final TextRendererImpl<V, E> textRenderer;
    private final List<GraphVertex> vertices;
}
