/*
 * Builders gather items in the mutable collection their subclass passes in. Each mutator returns
 * the builder typed as B, so calls can be chained.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Collection;

import oracle.dbtools.common.immutables.ImmutableCollection;

/**
 * Common behaviour of the {@link ImmutableCollection.Builder} implementations: they gather the
 * items in a collection of their own.
 */
abstract class CollectionBuilder<V, B extends CollectionBuilder<V, B>> implements ImmutableCollection.Builder<V> {

	CollectionBuilder(final Collection<V> items) {
		this.items = items;
	}

	@Override
	public B add(final V item) {
		items.add(item);
		return self();
	}

	@Override
	public B add(final Iterable<V> values) {
		for (final V v : values) {
			items.add(v);
		}
		return self();
	}

	@Override
	public B clear() {
		items.clear();
		return self();
	}

	@Override
	public B remove(final Iterable<V> values) {
		for (final V v : values) {
			// Collection.remove removes at most one occurrence, so duplicates of a value may
			// remain.
			items.remove(v);
		}
		return self();
	}

	@Override
	public B remove(final Object item) {
		items.remove(item);
		return self();
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return items.toString();
	}

	/**
	 * The cast holds only when each subclass names itself as B.
	 */
	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	final Collection<V> items;
}
