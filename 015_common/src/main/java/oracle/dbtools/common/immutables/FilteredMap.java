/*
 * Wraps an ImmutableMap and passes every query to it, so a subclass overrides only the methods it
 * wants to change.
 */
package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.immutables.impl.MapBase;
import oracle.dbtools.common.util.Ordering;

/**
 * An {@link ImmutableMap} that passes every operation to another; subclasses change or add the
 * operations they need.
 */
public abstract class FilteredMap<K, V> extends MapBase<K, V> {

	protected FilteredMap(final ImmutableMap<K, V> target) {
		this.target = target;
	}

	@Override
	public Comparator<? super K> comparator() {
		return target.comparator();
	}

	@Override
	public Ordering ordering() {
		return target.ordering();
	}

	@Override
	public boolean containsKey(final Object key) {
		return target.containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value) {
		return target.containsValue(value);
	}

	@Override
	public ImmutableSet<Map.Entry<K, V>> entrySet() {
		return target.entrySet();
	}

	@Override
	public V get(final Object key) {
		return target.get(key);
	}

	@Override
	public ImmutableSet<K> keySet() {
		return target.keySet();
	}

	@Override
	public Builder<K, V> modify() {
		// The builder comes from the target, so building from it gives a map made by the target's
		// builder, not an instance of this class.
		return target.modify();
	}

	@Override
	public int size() {
		return target.size();
	}

	@Override
	public ImmutableCollection<V> values() {
		return target.values();
	}

	@Override
	public boolean equals(final Object obj) {
		// equals and hashCode defer to the target, so the wrapper and its target count as the same
		// key in hash-based collections.
		return obj == this || target.equals(obj);
	}

	@Override
	public int hashCode() {
		return target.hashCode();
	}

	@Override
	public String toString() {
		return target.toString();
	}

	private final ImmutableMap<K, V> target;
}
