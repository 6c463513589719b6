/*
 * Walks a directed graph depth-first by recursion, offering each vertex to the visitor before its
 * edges, and each edge before its destination. The visitor's status steers the walk: anything but
 * CONTINUE on a vertex skips all its edges, and on an edge skips that edge's destination.
 */
package oracle.dbtools.injector.impl;

import java.util.List;

/**
 * A recursive implementation that visits vertices in pre-order.
 * This implementation is used to avoid cycles. 
 *
 * @param <V> The value of vertices.
 * @param <E> The value of edges.
 */
class PreOrderTraversal<V, E>  implements VertexLookup<V, E>  {
    PreOrderTraversal(List<? extends Vertex<V, E>> vertices) {
        this.vertices = vertices;
    }
    @Override
    public Vertex<V, E> vertex(int index) throws ArrayIndexOutOfBoundsException {
        return vertices.get(index);
    }

    void accept(Visitor<V, E> visitor, int startVertex) {
        boolean[] visited = new boolean[vertices.size()];
        
        Vertex<V, E> start = vertex(startVertex);
        accept(visited, visitor, startVertex, start);
    }

    private void accept(boolean[] visited, Visitor<V, E> visitor, int vertexIndex, Vertex<V, E> vertex) {
        Visitor.TraversalStatus traversalStatus = visitor.visit(vertexIndex, vertex);
        // Marked after the visit call but before descending, so an edge leading back to this
        // vertex does not enter it again.
        visited[vertexIndex] = true;
        
        if (Visitor.TraversalStatus.CONTINUE == traversalStatus) {
            for (Edge<V, E> edge : vertex.edges()) {
                Visitor.TraversalStatus edgeStatus = visitor.visit(edge);
                if (Visitor.TraversalStatus.CONTINUE == edgeStatus) {
                    int destinationIndex = edge.destinationIndex();
                    // A vertex already reached through another edge is not visited twice, though
                    // this edge is still offered to the visitor.
                    if (!visited[destinationIndex]) {
                        accept(visited, visitor, destinationIndex, edge.destination());
                    }
                }
            }
        }
    }
    
    private final List<? extends Vertex<V, E>> vertices;
}
