package oracle.dbtools.injector.impl;

/**
 * Used to visit graph elements.
 *
 */
interface Visitor<V, E> {
	/**
	 * Determines whether or not the current traversal should continue or abort
	 *
	 */
	public static enum TraversalStatus {
		/** Stop the traversal immediately */
		ABORT,
		/** Allow the traversal to continue normally */
		CONTINUE
	};

	/**
	 * Called when an cycle is detected
	 *
	 * @param cycle The cycle.
	 * @return The result of handling the cycle; <code>false</code> by default.
	 */
	public default boolean cycle(Path<V, E> cycle) {
		// Returning false is the default for cycles that are not handled.
		return false;
	}

	/**
	 * Called when an element is visited
	 *
	 * @param element The element being traversed.
	 * @return One of the described traversal statuses
	 */
	public default TraversalStatus visit(Edge<V, E> element) {
		return TraversalStatus.CONTINUE;
	}

	/**
	 * The default lets visitors that only care about edges ignore vertex visits.
	 */
	public default TraversalStatus visit(int sourceIndex, Vertex<V, E> vertex) {
		return TraversalStatus.CONTINUE;
	}
}
