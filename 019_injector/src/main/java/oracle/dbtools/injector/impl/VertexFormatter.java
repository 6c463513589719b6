package oracle.dbtools.injector.impl;

/**
 * Converts a vertex into a string representation for serialization.
 *
 */
interface VertexFormatter<V> {
	/**
	 * Converts the given vertex to its string representation.
	 *
	 * @param vertex The vertex to serialize.
	 * @return The string representation of the vertex.
	 */
	public String apply(V vertex);
}
