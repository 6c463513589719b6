/*
 * Walks a directed graph depth-first from one start vertex without recursion, reporting each
 * reachable vertex to a visitor only after all its outgoing edges are done, and reporting each
 * edge back to a vertex still being explored as a cycle. A stack of Level frames stands in for the
 * call stack; each frame holds the edges of one vertex not yet followed. A Path.Builder mirrors
 * the frames, so when an edge returns to a vertex on the stack, the current path plus that edge is
 * the cycle handed to the visitor, which may stop the walk.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * An iterative implementation that visits vertices in post-order.
 * This implementation is used to identify cycles. 
 *
 * @param <V> The value of vertices.
 * @param <E> The value of edges.
 */
class PostOrderTraversal<V, E> implements VertexLookup<V, E> {
    PostOrderTraversal(List<? extends Vertex<V, E>> vertices, TextRendererImpl<V, E> textRenderer) {
        this.vertices = vertices;
        this.textRenderer = textRenderer;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PostOrderTraversal [vertices=");
        builder.append(vertices);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public Vertex<V, E> vertex(int index) throws ArrayIndexOutOfBoundsException {
        return vertices.get(index);
    }

    /**
     * Colours: WHITE not yet seen, GREY on the frame stack, BLACK finished. Vertices unreachable
     * from startVertex are never visited.
     */
    void accept(Visitor<V, E> visitor, int startVertex) {
        Vertex<V, E> start = vertex(startVertex);
        Path.Builder<V, E> path = new Path.Builder<>(startVertex, start, textRenderer);

        byte[] visited = new byte[vertices.size()];
        Deque<Level<V, E>> levels = new ArrayDeque<>(vertices.size());
        
        levels.push(level(startVertex));
        visited[startVertex] = GREY;
        
        while (!levels.isEmpty()) {
            Level<V, E> currentLevel = levels.peek();
            if (currentLevel.isEmpty()) {
                // Visit vertex
                Level<V, E> completed = levels.pop();
                // The root frame was pushed without an edge, so only non-root frames have an edge
                // on the path to remove.
                if (!levels.isEmpty()) {
                    path.pop();
                }

                byte colour = visited[completed.index];
                if (GREY == colour) {
                    // Marked BLACK before the visit, so later edges into it are treated as
                    // reaching a finished vertex.
                    visited[completed.index] = BLACK;
                    visitor.visit(completed.index, completed.vertex);
                }
            }
            else {
                Edge<V, E> edge = currentLevel.pop();
                
                int target = edge.destinationIndex();
                byte colour = visited[target];
                // Only an unseen target opens a new frame, and its edge is pushed on the path at
                // the same time, keeping path and frames in step.
                if (colour == WHITE) {
                    visited[target] = GREY;
                    levels.push(level(target));
                    path.push(edge);
                }
                else if (isOnPath(levels, target)) {
                    // Builds from a copy of the current path, so the shared builder is not
                    // extended by the closing edge.
                    Path<V, E> cycle = new Path.Builder<>(path.build()).push(edge).build();
                    if (!visitor.cycle(cycle)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the frames, so each check costs up to the current depth of the walk.
     */
    private boolean isOnPath(Deque<Level<V, E>> levels, int target) {
        for (Level<V, E> level : levels) {
            if (target == level.index) {
                return true;
            }
        }
        return false;
    }

    private final Level<V, E> level(int index) {
        Vertex<V, E> vertex = vertex(index);
        
        Level<V, E> level = new Level<>(index, vertex);
        
        return level;
    }

    /**
     * Copies the vertex's edges so they can be consumed one at a time from the front, in the order
     * vertex.edges() returns them.
     */
    private static class Level<V, E> {
        Level(int vertexIndex, Vertex<V, E> vertex) {
            this.index = vertexIndex;
            this.vertex = vertex;
            
            Collection<Edge<V, E>> edges = vertex.edges();
            this.targets = new ArrayDeque<>(edges.size());
            for (Edge<V, E> edge : edges) {
                this.targets.add(edge);
            }
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Level [index=");
            builder.append(index);
            builder.append(", vertex=");
            builder.append(vertex);
            builder.append(", targets=");
            builder.append(targets);
            builder.append("]");
            return builder.toString();
        }
        
        boolean isEmpty() {
            return targets.isEmpty();
        }
        
        Edge<V, E> pop() {
            return targets.pop();
        }
        
        final int index;
        final Vertex<V, E> vertex;
        private final Deque<Edge<V, E>> targets;
    }

    private static final byte BLACK = 2;

    private static final byte GREY = 1;

    private static final byte WHITE = 0;
    
    private final transient TextRendererImpl<V, E> textRenderer;
    private final List<? extends Vertex<V, E>> vertices;

}
