package oracle.dbtools.common.util;

/**
 * A node holding a value, and its child nodes; iterating gives the children in order.
 */
public interface Tree<T> extends Iterable<Tree<T>> {

	/**
	 * The value at this node; its children come from iterating over the node.
	 */
	T node();
}
