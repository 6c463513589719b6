/*
 * Holds two values, either possibly null, with equality and hashing based on both values.
 */
package oracle.dbtools.common.util;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public final class Pair<F, S> {

	private Pair(final F first, final S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> pair(final F first, final S second) {
		return new Pair<F, S>(first, second);
	}

	public F first() {
		return first;
	}

	public S second() {
		return second;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		final Pair<?, ?> other = (Pair<?, ?>) obj;
		// Null parts match null parts, so pair(null, x) equals another pair(null, x); generic
		// types are not compared, only the values.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}

	private final F first;
	private final S second;
}
