package oracle.dbtools.common.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a {@link Tree}: {@link #enter(Object)} adds a node below the current one and makes it
 * current, {@link #exit()} goes back to its parent. The first node entered is the root.
 */
public class TreeBuilder<T> {

	public TreeBuilder<T> enter(final T value) {
		final Node<T> node = new Node<T>(value);
		// With no open node this is the root. Entering again after the root was exited throws, so
		// a tree has one root.
		if (open.isEmpty()) {
			if (root != null) {
				throw new IllegalStateException("The tree already has a root");
			}
			root = node;
		} else {
			open.peek().children.add(node);
		}
		open.push(node);
		return this;
	}

	public TreeBuilder<T> exit() {
		// Exiting more often than entering throws rather than popping past the root.
		if (open.isEmpty()) {
			throw new IllegalStateException("No node to exit");
		}
		open.pop();
		return this;
	}

	/**
	 * The tree from the root, {@code null} if nothing was entered.
	 */
	public Tree<T> build() {
		// This may be called while nodes are still open. It returns the live root, so later enter
		// calls still add to it.
		return root;
	}

	private static final class Node<T> implements Tree<T> {
		Node(final T value) {
			this.value = value;
		}

		@Override
		public T node() {
			return value;
		}

		@Override
		public Iterator<Tree<T>> iterator() {
			// A read-only view, so callers cannot add or remove children through it.
			return Collections.unmodifiableList(children).iterator();
		}

		@Override
		public String toString() {
			// A leaf prints as its value, an inner node as its value then its children, e.g. a [b,
			// c [d]].
			return children.isEmpty() ? String.valueOf(value) : value + " " + children;
		}

		private final T value;
		private final List<Tree<T>> children = new ArrayList<Tree<T>>();
	}

	private final Deque<Node<T>> open = new ArrayDeque<Node<T>>();
	private Node<T> root;
}
