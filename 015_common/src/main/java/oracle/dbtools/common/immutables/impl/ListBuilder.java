package oracle.dbtools.common.immutables.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;

/**
 * Builds an {@link ImmutableList}.
 */
final class ListBuilder<V> implements ImmutableList.Builder<V> {

	@Override
	public ListBuilder<V> add(final V item) {
		items.add(item);
		return this;
	}

	@Override
	public ListBuilder<V> add(final Iterable<V> values) {
		for (final V v : values) {
			items.add(v);
		}
		return this;
	}

	@Override
	public ImmutableList<V> build() {
		return new ListImpl<V>(items);
	}

	@Override
	public ListBuilder<V> clear() {
		items.clear();
		return this;
	}

	@Override
	public ListBuilder<V> remove(final int index) {
		items.remove(index);
		return this;
	}

	@Override
	public ListBuilder<V> remove(final Iterable<V> values) {
		for (final V v : values) {
			items.remove(v);
		}
		return this;
	}

	@Override
	public ListBuilder<V> remove(final Object item) {
		items.remove(item);
		return this;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return items.toString();
	}

	private final List<V> items = new ArrayList<V>();
}
