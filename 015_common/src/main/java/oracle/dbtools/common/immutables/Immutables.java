package oracle.dbtools.common.immutables;

import oracle.dbtools.common.immutables.impl.ImmutablesProvider;

/**
 * Entry point for making immutable collections.
 */
@SuppressWarnings("unchecked")
public final class Immutables {

	private Immutables() {
	}

	public static <V> Lists<V> lists() {
		return (Lists<V>) ImmutablesProvider.LISTS;
	}

	public static <K, V> Maps<K, V> maps() {
		return (Maps<K, V>) ImmutablesProvider.MAPS;
	}

	public static <K, V> MultiMaps<K, V> multiMaps() {
		return (MultiMaps<K, V>) ImmutablesProvider.MULTI_MAPS;
	}

	public static <V> Sets<V> sets() {
		return (Sets<V>) ImmutablesProvider.SETS;
	}
}
