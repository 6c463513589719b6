package oracle.dbtools.common.util;

/**
 * Common {@link Selector}s.
 */
public final class Selectors {

	private Selectors() {
	}

	/**
	 * Selects a value only when every condition selects it.
	 */
	public static <T> Selector<T> and(final Iterable<? extends Selector<? super T>> conditions) {
		return x -> {
			for (final Selector<? super T> condition : conditions) {
				if (!Boolean.TRUE.equals(condition.apply(x))) {
					return false;
				}
			}
			return true;
		};
	}

	public static <T> Selector<T> eq(final T value) {
		return x -> value == null ? x == null : value.equals(x);
	}

	public static Selector<String> equalsIgnoreCase(final String value) {
		return x -> value == null ? x == null : value.equalsIgnoreCase(x);
	}

	public static <T> Selector<T> not(final Selector<? super T> selector) {
		return x -> !Boolean.TRUE.equals(selector.apply(x));
	}
}
