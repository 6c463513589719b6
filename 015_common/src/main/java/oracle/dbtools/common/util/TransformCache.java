package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the results of a {@link Transform}; with weak keys an entry goes when its key is no
 * longer in use elsewhere.
 */
public class TransformCache<F, T> implements Transform<F, T> {

	public TransformCache(final Transform<F, T> transform, final boolean weakKeys) {
		this.transform = transform;
		this.cache = weakKeys ? Collections.synchronizedMap(new WeakHashMap<F, T>()) : new ConcurrentHashMap<F, T>();
	}

	@Override
	public T apply(final F from) {
		T value = cache.get(from);
		if (value == null) {
			value = transform.apply(from);
			if (value != null) {
				cache.put(from, value);
			}
		}
		return value;
	}

	public void clear() {
		cache.clear();
	}

	private final Transform<F, T> transform;
	private final Map<F, T> cache;
}
