/*
 * Wraps an immutable string-keyed multimap so that key lookups ignore case, while entries, map(),
 * size and equality come from a copy that keeps each key's own spelling. The constructor builds
 * three structures. casePreserved keeps every value under its original key, and caseNormalized
 * gathers the values for all spellings under the lowercased key in insertion order. keys holds
 * only the first spelling of each lowercased key. get, containsKey and values(key) lowercase the
 * query and read caseNormalized. The nested Builder leaves all case folding to build.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

class CaseInsensitiveMultiMap<V> implements ImmutableMultiMap<String, V> {
	
	private final ImmutableMultiMap<String, V> caseNormalized;
	private final ImmutableMultiMap<String, V> casePreserved;
	private final ImmutableSet<String> keys;

	/**
	 * Unlike the single-valued map, values are not refiled under the first spelling. Example:
	 * Accept→a then ACCEPT→b give keys {accept→Accept}. casePreserved receives Accept→a and
	 * ACCEPT→b, and caseNormalized receives accept→a and accept→b. keySet() then returns only
	 * Accept, while entries() still carries both spellings.
	 */
	private CaseInsensitiveMultiMap(ImmutableMultiMap<String, V> target) {
		final Map<String, String> keys = new LinkedHashMap<String, String>(target.size());
		final ImmutableMultiMap.Builder<String, V> casePreserved = target.modify().clear();
		final ImmutableMultiMap.Builder<String, V> normalized = target.modify().ordering(Ordering.INSERTION).clear();
		for (Map.Entry<String, V> entry : target.entries()) {
			final String key = entry.getKey();
			final String normalizedKey = normalize(key);
			final String existing = keys.get(normalizedKey);
			final V value = entry.getValue();
			if (existing == null) {
				keys.put(normalizedKey, key);
			}
			casePreserved.add(key, value);
			normalized.add(normalizedKey, value);
		}
		this.casePreserved = casePreserved.build();
		this.caseNormalized = normalized.build();
		// LinkedHashMap keeps first-seen order, so keySet lists one spelling per lowercased key in
		// the order each lowercased key first appeared.
		this.keys = SetBuilder.<String> newInstance(keys.size(), Ordering.INSERTION, null).add(keys.values()).build();
	}
	
	@Override
	public Comparator<? super String> comparator() {
		return casePreserved.comparator();
	}

	@Override
	public boolean containsKey(Object key) {
		return caseNormalized.containsKey(normalize(key));
	}
	
	@Override
	public ImmutableCollection<Map.Entry<String, V>> entries() {
		return casePreserved.entries();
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
	
	/**
	 * Returns the first-spelling set rather than casePreserved.keySet(), which can hold several
	 * spellings of the same key.
	 */
	@Override
	public ImmutableSet<String> keySet() {
		return keys;
	}
	
	@Override
	public ImmutableMap<String, Collection<V>> map() {
		return casePreserved.map();
	}
	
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

	/**
	 * Lowercasing the query gathers the values stored under any spelling of the key, for example
	 * both a and b for "ACCEPT".
	 */
	@Override
	public ImmutableCollection<V> values(Object key) {
		return caseNormalized.values(normalize(key));
	}
	
	/**
	 * Compares keys by the lowercased toString text. A null key throws NullPointerException.
	 */
	private static String normalize(Object key) {
		return key.toString().toLowerCase();
	}
	
	static class Builder<V> implements ImmutableMultiMap.Builder<String, V> {

		/**
		 * Keys pass unchanged to this inner builder, so add, set, remove and addIfAbsent see the
		 * exact spelling given; folding happens only in build.
		 */
		private final ImmutableMultiMap.Builder<String, V> map = MultiMapBuilder.newInstance(0);
		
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
		public Builder<V> add(MultiMap<? extends String, ? extends V> m) {
			map.add(m);
			return this;
		}
		
		@Override
		public Builder<V> add(String key, V value) {
			map.add(key, value);
			return this;
		}
		
		@Override
		public boolean addIfAbsent(String key, V value) {
			return map.addIfAbsent(key, value);
		}

		@Override
		public ImmutableMultiMap<String, V> build() {
			return new CaseInsensitiveMultiMap<V>(map.build());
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
		 * Builds a fresh multimap on every call so that the lookup ignores case; toString also
		 * builds on every call.
		 */
		@Override
		public V get(Object key) {
			return build().get(key);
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
		public Builder<V> set(String key, V value) {
			map.set(key, value);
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
