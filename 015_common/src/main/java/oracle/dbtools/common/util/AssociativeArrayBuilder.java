/*
 * A chained builder for an AssociativeArray: each method returns the builder's own type B, and
 * build() makes the array from what was added.
 */
package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * Builds an {@link AssociativeArray}.
 */
public interface AssociativeArrayBuilder<B extends AssociativeArrayBuilder<B, K, V>, K, V>
		extends Iterable<K>, Lookup<V>, MaybeEmpty {

	B add(AssociativeArray<K, V> values);

	B add(K key, V value);

	AssociativeArray<K, V> build();

	B clear();

	B naturalSortOrder();

	B remove(Object key);

	B sortOrder(Comparator<? super K> comparator);
}
