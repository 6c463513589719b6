package oracle.dbtools.objects;

/**
 * A node of an object graph holding a sequence of values.
 */
public interface IterableContainer<V> {

	/**
	 * The values of this node. Each may itself be a container or a plain value.
	 */
	Iterable<V> elements();
}
