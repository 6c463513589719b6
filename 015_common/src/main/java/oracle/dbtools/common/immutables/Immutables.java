package oracle.dbtools.common.immutables;

import oracle.dbtools.common.immutables.impl.ImmutablesProvider;

/**
 * Entry point for making immutable collections. The factories are returned as raw types, so the
 * collections they make take their element types from where they are assigned.
 */
@SuppressWarnings("rawtypes")
public final class Immutables {

	/**
	 * Holds only static factories, so it has no instances.
	 */
	private Immutables() {
	}

	/**
	 * Returns the provider's shared instance on every call.
	 */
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
