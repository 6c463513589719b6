/*
 * Builds immutable multi-value arrays and converts string arrays to and from query-style bytes. A
 * Builder groups values under their key in insertion order. build copies each group into an
 * unmodifiable list inside an unmodifiable map, wrapped in MapBacked, whose equality, hash and
 * text come from Base through its flat list of key-value pairs. The string serializer writes those
 * pairs joined by ampersands and reads them back through a fresh Builder.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes and serializes {@link MultiAssociativeArray}s.
 */
public final class MultiAssociativeArrays {

	private MultiAssociativeArrays() {
	}

	/**
	 * Implements {@link #get(Object)}, equality and text from the other members.
	 */
	public static abstract class Base<K, V> implements MultiAssociativeArray<K, V> {
		@Override
		public V get(final Object key) {
			return Iterables.first(values(key));
		}

		@Override
		public boolean equals(final Object obj) {
			// Equality is judged on the flattened pair sequences of both sides, so any
			// MultiAssociativeArray implementation can compare equal to this one.
			return obj instanceof MultiAssociativeArray
					&& Iterables.equivalent(values(), ((MultiAssociativeArray<?, ?>) obj).values());
		}

		@Override
		public int hashCode() {
			// The List.hashCode formula over the pairs, so the hash depends on pair order as well
			// as content.
			int h = 1;
			for (final Pair<K, V> p : values()) {
				h = 31 * h + p.hashCode();
			}
			return h;
		}

		@Override
		public String toString() {
			return "{" + Iterables.join(values(), ", ") + "}";
		}
	}

	/**
	 * Accumulates keys and values.
	 */
	public static final class Builder<K, V> {
		private Builder() {
		}

		public Builder<K, V> add(final K key, final V value) {
			// A repeated key appends to its existing list: adding a→1, b→2, a→3 gives key order a,
			// b, with a holding 1 then 3.
			values.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
			return this;
		}

		public Builder<K, V> add(final MultiAssociativeArray<K, V> array) {
			for (final Pair<K, V> p : array.values()) {
				add(p.first(), p.second());
			}
			return this;
		}

		public MultiAssociativeArray<K, V> build() {
			// Each list is copied, so later add calls on this builder do not change an array
			// already built, and one builder can make several snapshots.
			final Map<K, List<V>> copy = new LinkedHashMap<K, List<V>>();
			for (final Map.Entry<K, List<V>> e : values.entrySet()) {
				copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<V>(e.getValue())));
			}
			return new MapBacked<K, V>(Collections.unmodifiableMap(copy));
		}

		private final Map<K, List<V>> values = new LinkedHashMap<K, List<V>>();
	}

	/**
	 * Writes and reads arrays as bytes.
	 */
	public interface Serializer<K, V> {
		void write(OutputStream out, MultiAssociativeArray<K, V> values) throws IOException;

		MultiAssociativeArray<K, V> read(InputStream in) throws IOException;
	}

	public static <K, V> Builder<K, V> builder() {
		return new Builder<K, V>();
	}

	/**
	 * Writes text arrays as URL encoded {@code key=value} pairs joined by {@code &}, in the default
	 * character set.
	 */
	public static Serializer<String, String> stringSerializer() {
		return STRINGS;
	}

	private static final class MapBacked<K, V> extends Base<K, V> {
		MapBacked(final Map<K, List<V>> values) {
			this.values = values;
		}

		@Override
		public Iterable<V> values(final Object key) {
			// Null, not an empty iterable, for a key never added; a list that is returned is
			// unmodifiable.
			return values.get(key);
		}

		@Override
		public Iterable<Pair<K, V>> values() {
			// Rebuilt on each call, keys in first-insertion order and each key's values in the
			// order added; keys a(1,3) and b(2) give (a,1), (a,3), (b,2).
			final List<Pair<K, V>> pairs = new ArrayList<Pair<K, V>>();
			for (final Map.Entry<K, List<V>> e : values.entrySet()) {
				for (final V v : e.getValue()) {
					pairs.add(Pair.pair(e.getKey(), v));
				}
			}
			return pairs;
		}

		@Override
		public Iterator<K> iterator() {
			return values.keySet().iterator();
		}

		@Override
		public int size() {
			return values.size();
		}

		private final Map<K, List<V>> values;
	}

	private static final Serializer<String, String> STRINGS = new Serializer<String, String>() {
		@Override
		public void write(final OutputStream out, final MultiAssociativeArray<String, String> values)
				throws IOException {
			final StringBuilder b = new StringBuilder();
			for (final Pair<String, String> p : values.values()) {
				if (b.length() > 0) {
					b.append('&');
				}
				b.append(URLEncoding.encode(p.first()));
				// A null value writes the key with no equals sign, which read turns back into a
				// null value.
				if (p.second() != null) {
					b.append('=').append(URLEncoding.encode(p.second()));
				}
			}
			out.write(b.toString().getBytes(Text.defaultCharset()));
		}

		@Override
		public MultiAssociativeArray<String, String> read(final InputStream in) throws IOException {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			final String text = new String(bytes.toByteArray(), Text.defaultCharset());
			final Builder<String, String> b = builder();
			// Empty segments, from a leading, trailing or doubled ampersand, are skipped; only the
			// first equals sign splits, so a=b=c gives key a and value b=c.
			for (final String pair : text.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				final int eq = pair.indexOf('=');
				b.add(URLEncoding.decode(eq == -1 ? pair : pair.substring(0, eq)),
						eq == -1 ? null : URLEncoding.decode(pair.substring(eq + 1)));
			}
			return b.build();
		}
	};
}
