package oracle.dbtools.common.util;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A view of an {@link AssociativeArray} that hides the values of sensitive keys behind a
 * substitute.
 */
public class SensitiveAssociativeArray<K, V> extends AssociativeArrays.Base<K, V> {

	public SensitiveAssociativeArray(final AssociativeArray<K, V> target, final V substitute,
			final Selector<K> isSensitive) {
		this.target = target;
		this.substitute = substitute;
		this.isSensitive = isSensitive;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(final Object key) {
		final V value = target.get(key);
		if (value != null && Boolean.TRUE.equals(isSensitive.apply((K) key))) {
			return substitute;
		}
		return value;
	}

	@Override
	public Iterator<K> iterator() {
		return target.iterator();
	}

	@Override
	public int size() {
		return target.size();
	}

	@Override
	public Comparator<? super K> comparator() {
		return target.comparator();
	}

	@Override
	public Ordering ordering() {
		return target.ordering();
	}

	private final AssociativeArray<K, V> target;
	private final V substitute;
	private final Selector<K> isSensitive;
}
