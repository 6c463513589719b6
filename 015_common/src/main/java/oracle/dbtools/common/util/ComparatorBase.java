package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * A comparator that orders {@code null} before (or after) every other value and otherwise uses
 * {@link #manualCompare(Object, Object)}, by default the values' natural order.
 */
public class ComparatorBase<T> implements Comparator<T> {

	public ComparatorBase() {
		this(true);
	}

	protected ComparatorBase(final boolean nullsFirst) {
		this.nullsFirst = nullsFirst;
	}

	@Override
	public final int compare(final T a, final T b) {
		// The same reference, including two nulls, is equal without calling manualCompare.
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return nullsFirst ? -1 : 1;
		}
		if (b == null) {
			return nullsFirst ? 1 : -1;
		}
		return manualCompare(a, b);
	}

	@SuppressWarnings("unchecked")
	protected int manualCompare(final T a, final T b) {
		// Without an override, T must be Comparable, or this throws ClassCastException.
		return ((Comparable<T>) a).compareTo(b);
	}

	private final boolean nullsFirst;
}
