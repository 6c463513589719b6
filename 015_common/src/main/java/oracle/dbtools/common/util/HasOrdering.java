package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * A collection whose elements (or keys) come in a known {@link Ordering}.
 */
public interface HasOrdering<K> {

	Comparator<? super K> comparator();

	Ordering ordering();

	/**
	 * Chooses the ordering of the collection being built.
	 */
	interface Builder<K> {
		/**
		 * Each choice returns the builder, so the choices can chain.
		 */
		Builder<K> comparator(Comparator<? super K> comparator);

		Builder<K> ordering(Ordering ordering);
	}
}
