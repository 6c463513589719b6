package oracle.dbtools.injector.impl;

interface VertexLookup<V, E> {
	/**
	 * Looks up a vertex by its index.
	 *
	 * @param index The index of the vertex.
	 * @throws ArrayIndexOutOfBoundsException if the given vertex index is invalid
	 * @return The vertex at the given index.
	 */
	Vertex<V, E> vertex(int index) throws ArrayIndexOutOfBoundsException;
}
