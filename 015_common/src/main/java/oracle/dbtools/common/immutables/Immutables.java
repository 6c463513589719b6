package oracle.dbtools.common.immutables;

import oracle.dbtools.common.immutables.impl.ImmutablesProvider;

/**
 * Entry point for making immutable collections.
 */
public final class Immutables {

	private Immutables() {
	}

	public static Lists lists() {
		return ImmutablesProvider.LISTS;
	}

	public static Maps maps() {
		return ImmutablesProvider.MAPS;
	}

	public static MultiMaps multiMaps() {
		return ImmutablesProvider.MULTI_MAPS;
	}

	public static Sets sets() {
		return ImmutablesProvider.SETS;
	}
}
