/*
 * Prefix tree of route patterns keyed by path segment. add walks a pattern's tokens, skips
 * separators, reuses or creates one child for each segment, and stores the pattern and value only
 * on the node of the final segment. choose splits a request path on slashes into literal segments,
 * follows children by exact segment text, and returns the pattern held by the node of the last
 * segment, or null. Children sit in a TreeMap, so lookup and printing follow segment order.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/* package */ class PathNode<T> {
	/**
	 * Keyed through PathSegment.compareTo, so segments with equal text share one child.
	 */
	final Map<PathSegment, PathNode<T>> children;
	final PathSegment segment;
	final T value;
	private final RoutePattern pattern;

	PathNode(final PathSegment segment, final RoutePattern pattern, final T value) {
		this.segment = segment;
		this.pattern = pattern;
		this.value = value;
		this.children = new TreeMap<>();
	}

	public String canonicalName(final PathToken segment) {
		return segment.toString();
	}

	/**
	 * A path such as "" or "/" has no segments and gives null. With "/a/b" added, choose("a/b")
	 * passes a and returns b's pattern, while choose("a") gives null because a holds none.
	 */
	public RoutePattern choose(final CharSequence path) {
		final List<PathToken> tokens = this.parse(path);
		final Iterator<PathToken> iter = tokens.iterator();
		PathNode<T> current = this;

		// Looking one segment ahead tells the loop when the current segment is the last.
		for (PathToken segment = this.nextSegment(iter), nextSegment; segment != null; segment = nextSegment) {
			nextSegment = this.nextSegment(iter);

			final boolean isLastPathSegment = nextSegment == null;

			final PathSegment name = PathSegment.from(segment);

			final PathNode<T> child = current.children.get(name);

			if (child == null) {
				return null;
			} else if (!isLastPathSegment || child.pattern == null) {
				current = child;
				continue;
			} else {
				return child.pattern;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		this.toString(b);
		return b.toString();
	}

	/**
	 * Writes the tree depth first. Each node appends its segment and a slash, and a leaf ends the
	 * line, so a sibling after the first starts a new line without its parent's prefix.
	 */
	public void toString(final StringBuilder b) {

		if (this.segment != null) {
			b.append(segment);
		}

		b.append('/');

		if (this.children.isEmpty()) {
			b.append("\n");
		} else {
			for (PathNode<T> child : this.children.values()) {
				child.toString(b);
			}
		}
	}

	/**
	 * Replaces any child with the same segment, along with that child's subtree.
	 */
	PathNode<T> add(final PathNode<T> child) {
		children.put(child.segment, child);
		return this;
	}

	/**
	 * Patterns that are not PathTokenPattern are ignored. A node is replaced only when it is
	 * absent, or when it is the last segment and holds no value, and the replacement keeps the old
	 * children. So adding "/a/b" and then "/a" gives a its pattern while keeping b, but adding a
	 * second pattern that ends on a node with a value leaves the first pattern and value in place.
	 */
	PathNode<T> add(final RoutePattern pattern, final T value) {
		if (pattern instanceof PathTokenPattern) {
			final Iterator<PathToken> iter = pattern.tokens().iterator();
			PathNode<T> current = this;

			for (PathToken segment = this.nextSegment(iter), nextSegment; segment != null; segment = nextSegment) {
				nextSegment = this.nextSegment(iter);

				final boolean isLastPathSegment = nextSegment == null;

				final T nodeValue = isLastPathSegment ? value : null;
				final RoutePattern nodePattern = isLastPathSegment ? pattern : null;
				final PathSegment name = PathSegment.from(segment);
				final PathNode<T> existing = current.children.get(name);
				final boolean overwrite = existing == null || isLastPathSegment && existing.value == null;

				if (overwrite) {
					final PathNode<T> child = new PathNode<>(name, nodePattern, nodeValue);
					if (existing != null) {
						child.children.putAll(existing.children);
					}
					current.children.put(name, child);
					current = child;
				} else {
					current = existing;
				}
			}
		}

		return this;
	}

	/**
	 * Skips separator tokens by recursion and returns the next token of any other type, or null
	 * when none remain.
	 */
	private PathToken nextSegment(final Iterator<PathToken> iter) {
		if (iter.hasNext()) {
			final PathToken value = iter.next();
			if (value.type() == PathToken.Type.SEPARATOR) {
				return nextSegment(iter);
			} else {
				return value;
			}
		} else {
			return null;
		}
	}

	/**
	 * Empty pieces from leading, trailing or doubled slashes are dropped, so "/a//b/" yields a and
	 * b. Every piece becomes a literal, so request text is never read as parameter or glob syntax.
	 */
	private List<PathToken> parse(final CharSequence path) {
		final List<PathToken> segments = new ArrayList<>();
		final String text = path.toString(); // allocation
		final String[] elements = text.split("/"); // allocation

		for (String element : elements) {
			if (!element.isEmpty()) {
				final PathToken segment = PathToken.literal(element); // allocation
				segments.add(segment);
			}
		}

		return segments;
	}
	
	/* package */ static <T> PathNode<T> root() {
		// The root has no segment, pattern or value; only its children are used.
		return new PathNode<>(null, null,  null);
	}

}
