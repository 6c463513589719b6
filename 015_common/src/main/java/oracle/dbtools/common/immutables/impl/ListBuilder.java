/*
 * Collects items in an ArrayList handed to the base builder; build copies them into a new
 * ListImpl, so later edits to the builder leave built lists unchanged.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;

/**
 * Builds an {@link ImmutableList}.
 */
final class ListBuilder<V> extends CollectionBuilder<V, ListBuilder<V>> implements ImmutableList.Builder<V> {

	ListBuilder() {
		super(new ArrayList<V>());
	}

	@Override
	public ImmutableList<V> build() {
		return new ListImpl<V>(items);
	}

	@Override
	public ListBuilder<V> remove(final int index) {
		((List<V>) items).remove(index);
		return this;
	}
}
