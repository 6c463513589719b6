package oracle.dbtools.injector.impl;

import java.util.Collection;

interface Vertex<V, E> extends Node<V> {
	@Override
	public V value();

	/**
	 * The edges that point outward to other vertices.
	 */
	public Collection<Edge<V, E>> edges();

	/**
	 * A vertex has no outbound- or incoming-edges among its nearest adjacency nodes
	 */
	public boolean isOrphan();

	/**
	 * Returns edge values, not vertices, unlike edges().
	 */
	public Collection<E> incomingEdges();
}
