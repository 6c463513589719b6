package oracle.dbtools.objects;

/**
 * Presents Java objects as graphs of {@link MapContainer}s, {@link IterableContainer}s and plain
 * values.
 */
public interface ObjectGraphs {

	/**
	 * True when values of the type can be part of an object graph.
	 */
	boolean isLegal(Class<?> type);

	/**
	 * The value as a graph node: maps and {@link ImmutableBean}s become {@link MapContainer}s,
	 * iterables and arrays {@link IterableContainer}s; other values are returned as they are.
	 */
	Object adapt(Object value);
}
