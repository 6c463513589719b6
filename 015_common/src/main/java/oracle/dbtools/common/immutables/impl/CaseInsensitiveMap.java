/*
 * Wraps an immutable string-keyed map so that key lookups ignore case, while iteration, equality
 * and printing keep the original spellings. The constructor splits the target into two maps.
 * casePreserved files entries under the first spelling seen for each lowercased key, and
 * caseNormalized files them under the lowercased key in insertion order. containsKey and get
 * lowercase the query and read caseNormalized, and every other view reads casePreserved. The
 * nested Builder collects entries without folding and applies it only when build wraps the result.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;

class CaseInsensitiveMap<V> extends MapBase<String, V> implements ImmutableMap<String, V> {

	private final ImmutableMap<String, V> caseNormalized;
	private final ImmutableMap<String, V> casePreserved;
	
	/**
	 * Both builders come from target.modify() and are cleared so they start empty, and the
	 * normalized one is set to insertion order. keys remembers the first original spelling for
	 * each lowercased key. Example: Name→1 then NAME→2 give keys {name→Name}. casePreserved
	 * receives Name→1 and Name→2, and caseNormalized receives name→1 and name→2, so both spellings
	 * land on a single key in each map.
	 */
	private CaseInsensitiveMap(ImmutableMap<String, V> target) {
		final Map<String, String> keys = new LinkedHashMap<String, String>(target.size());
		final ImmutableMap.Builder<String, V> casePreserved = target.modify().clear();
		final ImmutableMap.Builder<String, V> normalized = target.modify().ordering(Ordering.INSERTION).clear();
		for (Map.Entry<String, V> entry : target.entrySet()) {
			final String key = entry.getKey();
			final String normalizedKey = normalize(key);
			final String existing = keys.get(normalizedKey);
			V value = entry.getValue();
			if (existing == null) {
				keys.put(normalizedKey, key);
				casePreserved.add(key, value);
			} else {
				casePreserved.add(existing, value);
			}
			normalized.add(normalizedKey, value);
		}
		this.casePreserved = casePreserved.build();
		this.caseNormalized = normalized.build();
	}
	
	@Override
	public Comparator<? super String> comparator() {
		return casePreserved.comparator();
	}

	/**
	 * The query is lowercased first, so containsKey("NAME") and containsKey("name") agree; get
	 * works the same way.
	 */
	@Override
	public boolean containsKey(Object key) {
		return caseNormalized.containsKey(normalize(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return casePreserved.containsValue(value);
	}

	@Override
	public ImmutableSet<Map.Entry<String, V>> entrySet() {
		return casePreserved.entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		return casePreserved.equals(obj);
	}

	@Override
	public V get(Object key) {
		return caseNormalized.get(normalize(key));
	}
	
	@Override
	public int hashCode() {
		return casePreserved.hashCode();
	}
	
	@Override
	public boolean isEmpty() {
		return casePreserved.isEmpty();
	}
	
	@Override
	public ImmutableSet<String> keySet() {
		return casePreserved.keySet();
	}

	/**
	 * The new builder is seeded with the case-preserved entries, so building it runs the
	 * normalization again from scratch.
	 */
	@Override
	public Builder<V> modify() {
		return new Builder<V>().add(casePreserved);
	}
	
	@Override
	public Ordering ordering() {
		return casePreserved.ordering();
	}

	@Override
	public int size() {
		return casePreserved.size();
	}

	@Override
	public String toString() {
		return casePreserved.toString();
	}

	@Override
	public ImmutableCollection<V> values() {
		return casePreserved.values();
	}

	/**
	 * Matches keys by the lowercased toString text. A null key throws NullPointerException.
	 */
	private static String normalize(Object key) {
		return key.toString().toLowerCase();
	}
	
	/**
	 * Passes keys unchanged to an insertion-ordered inner builder, so different spellings stay
	 * separate until build merges them.
	 */
	static class Builder<V> implements ImmutableMap.Builder<String, V> {

		private final ImmutableMap.Builder<String, V> map = MapBuilder.newInstance(0, Ordering.INSERTION, null);
		
		@Override
		public Builder<V> add(ImmutableMap<? extends String, ? extends V> m) {
			map.add(m);
			return this;
		}
		
		@Override
		public Builder<V> add(KeyedLookup<? extends String, ? extends V> m) {
			map.add(m);
			return this;
		}
		
		@Override
		public Builder<V> add(Map<? extends String, ? extends V> m) {
			map.add(m);
			return this;
		}

		@Override
		public Builder<V> add(String key, V value) {
			map.add(key, value);
			return this;
		}

		@Override
		public ImmutableMap<String, V> build() {
			final ImmutableMap<String, V> target = map.build();
			return new CaseInsensitiveMap<V>(target);
		}

		@Override
		public Builder<V> clear() {
			map.clear();
			return this;
		}

		@Override
		public Builder<V> comparator(Comparator<? super String> comparator) {
			map.comparator(comparator);
			return this;
		}

		/**
		 * Builds a whole new map on each call so that the check ignores case as the built map
		 * does; get and toString also build on every call.
		 */
		@Override
		public boolean containsKey(Object key) {
			return build().containsKey(key);
		}
		
		@Override
		public boolean equals(Object obj) {
			return map.equals(obj);
		}
		
		@Override
		public V get(Object key) {
			return build().get(key);
		}
		
		@Override
		public int hashCode() {
			return map.hashCode();
		}
		
		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}
		
		@Override
		public Builder<V> ordering(Ordering ordering) {
			map.ordering(ordering);
			return this;
		}

		@Override
		public Builder<V> remove(Object key) {
			map.remove(key);
			return this;
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public String toString() {
			return build().toString();
		}
		
	}
	
}
