/*
 * Factory and helpers for AssociativeArray, a key/value view read by iterating keys and calling
 * get. FromMap wraps a map and derives its ordering from the map type, Builder collects entries
 * and builds a copy, and Merged layers a child over a parent so that Base.put yields a new view
 * instead of changing the receiver. Versioned keeps its current immutable snapshot in an
 * AtomicReference and replaces it only through a builder whose build does a compare-and-set.
 * Equality is order-sensitive, comparing key sequences as well as values.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.UnrecoverableException;

public abstract class AssociativeArrays {

  private AssociativeArrays() {

  }

  /**
   * Arguments alternate key and value: asArray("a", "1", "b", "2") gives {a=1, b=2} in that order.
   * A repeated key keeps its first position with the later value, and an odd count throws
   * ArrayIndexOutOfBoundsException when the last key has no value.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <E> AssociativeArray<E, E> asArray(E... valuePairs) {
    Map<E, E> map = new LinkedHashMap<>();
    for (int i = 0; i < valuePairs.length; i++) {
      E key = valuePairs[i];
      i += 1;
      E value = valuePairs[i];
      map.put(key, value);
    }
    return fromMap(map);
  }

  public static AssociativeArray<String, String>
      asArray(Properties props) {
    Builder<String, String> b =
        new Builder<String, String>();
    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      // Keys and values are turned into strings; entry order follows the Properties entry set.
      String key = entry.getKey().toString();
      Object v = entry.getValue();
      String value = null == v ? null : v.toString();
      b.add(key, value);
    }
    return b.build();
  }

  public static
      Properties
      asProperties(AssociativeArray<?, ?> assocArray) {
    SortedProperties props = new SortedProperties();
    for (Object key : assocArray) {
      props.put(key, assocArray.get(key));
    }
    return props;
  }

  public static <K, V> Builder<K, V> builder() {
    return new Builder<K, V>();
  }

  /**
   * Collects the entries of child whose values differ from parent's, including keys parent lacks:
   * parent {a=1, b=2} and child {a=1, b=3, c=4} give {b=3, c=4}. Keys only in parent are ignored,
   * and a null child value throws NullPointerException.
   */
  public static <K, V> AssociativeArray<K, V> difference(
      AssociativeArray<K, V> parent,
      AssociativeArray<K, V> child) {
    Builder<K, V> diff = builder();
    for (K key : child) {
      V value = child.get(key);
      V parentValue = parent.get(key);
      if (false == value.equals(parentValue)) {
        diff.add(key, value);
      }
    }
    return diff.build();
  }

  /**
   * True when every key of array2 maps to an equal value in array1, ignoring extra keys in array1;
   * two nulls count as contained, one null does not. A null value in array2 matches only a null
   * from array1.get.
   */
  public static <K, V> boolean contains(AssociativeArray<K, V> array1,
      AssociativeArray<K, V> array2) {
    if (array1 == null) {
      return array2 == null;
    } else if (array2 == null) {
      return false;
    }
    Iterator<K> iterator2 = array2.iterator();
    while (iterator2.hasNext()) {
      K key = iterator2.next();
      V value1 = array1.get(key);
      V value2 = array2.get(key);
      if ((value2 == null && value1 != null) || (value2 != null && !value2.equals(value1))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the very same instance under a raw type; nothing is copied or checked.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static AssociativeArray<Object, Object> detype(
      AssociativeArray<?, ?> target) {
    // Sneaky but efficient
    AssociativeArray ick = target;
    return ick;
  }

  /**
   * Writes one key=value line per entry in iteration order, printing a null value as null; an
   * IOException from out is rethrown through UnrecoverableException.unrecoverable.
   */
  public static <K, V> void dump(AssociativeArray<K, V> assocArray,
      Appendable out) {
    Iterator<K> keys = assocArray.iterator();
    if (!keys.hasNext()) {
      return;
    }
    try {
      while (keys.hasNext()) {
        K key = keys.next();
        V value = assocArray.get(key);
        out.append(key.toString());
        out.append('=');
        out.append(value == null ? "null" : value.toString());
        out.append("\n");
      }
    } catch (IOException e) {
      throw UnrecoverableException.unrecoverable(e);
    }
  }

  /**
   * Every call returns the one shared EMPTY instance; the cast works for any K and V because it
   * returns null for every key and iterates nothing.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> AssociativeArray<K, V> empty() {
    return (AssociativeArray<K, V>) EMPTY;
  }

  /**
   * Both arrays must yield equal keys in the same iteration order with equal or both-null values,
   * so {a=1, b=2} and {b=2, a=1} are not equal. Two nulls are equal, one null is not.
   */
  public static <K, V> boolean equals(AssociativeArray<K, V> array1,
      AssociativeArray<K, V> array2) {
    if (array1 == null) {
      return array2 == null;
    } else if (array2 == null) {
      return false;
    }
    Iterator<K> iterator1 = array1.iterator();
    Iterator<K> iterator2 = array2.iterator();
    while (iterator1.hasNext()) {
      if (!iterator2.hasNext()) {
        return false;
      } else {
        K key1 = iterator1.next();
        K key2 = iterator2.next();
        if (!key1.equals(key2)) {
          return false;
        }
        V value1 = array1.get(key1);
        V value2 = array2.get(key2);
        if (value1 == null) {
          if (value2 != null) {
            return false;
          }
        } else if (!value1.equals(value2)) {
          return false;
        }
      }
    }
    // array1 ran out first, so leftover keys in array2 mean the arrays differ.
    if (iterator2.hasNext()) {
      return false;
    }
    return true;
  }

  /**
   * The map is wrapped, not copied, so later changes to it show through the returned array.
   */
  public static <K, V> AssociativeArray<K, V>
      fromMap(Map<K, V> map) {
    return (AssociativeArray<K, V>) new FromMap<K, V>(map);
  }

  /**
   * Lazy view: nothing is copied, child values take precedence and parent supplies the rest.
   */
  public static <K, V> AssociativeArray<K, V>
      merge(AssociativeArray<K, V> child, AssociativeArray<K, V> parent) {
    return new Merged<>(child, parent);
  }

  public static <K, V> AssociativeArray<K, V> sensitive(
      AssociativeArray<K, V> target, V substitute, Selector<K> isSensitive) {
    return new SensitiveAssociativeArray<>(target, substitute, isSensitive);
  }

  /**
   * Copies the entries into an unmodifiable map in the array's iteration order; later changes to
   * the array are not reflected.
   */
  public static <K, V> Map<K, V> toMap(AssociativeArray<K, V> array) {
    return new ToMap<K, V>(array);
  }

  /**
   * Removes only one layer: a merged array yields its child, anything else is returned as is.
   */
  public static <K, V> AssociativeArray<K, V> unmerge(
      AssociativeArray<K, V> values) {
    if (values instanceof MergedArray) {
      return ((MergedArray<K, V>) values).child();
    } else {
      return values;
    }
  }

  /**
   * Values are listed in key iteration order, null values included, in a fresh list.
   */
  public static <K, V> Iterable<V> values(AssociativeArray<K, V> values) {
    List<V> vals = new ArrayList<V>(values.size());

    for (K key : values) {
      vals.add(values.get(key));
    }
    return vals;
  }

  /**
   * Starts out holding the shared empty array as its first version.
   */
  public static <K, V> VersionedAssociativeArray<K, V> versioned() {
    return new Versioned<K, V>();
  }

  /**
   * Shared defaults for the implementations here, which supply get, iterator and size.
   */
  public static abstract class Base<K, V> implements
      AssociativeArray<K, V> {
    @Override
    public Comparator<? super K> comparator() {
      return null;
    }

    public boolean equals(AssociativeArray<K, V> other) {
      return AssociativeArrays.equals(this, other);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
      return obj instanceof AssociativeArray ? equals((AssociativeArray<K, V>) obj)
          : false;
    }

    /**
     * Sums key hashes and non-null value hashes, so the result ignores order; arrays equal under
     * the order-sensitive equals still share a hash.
     */
    @Override
    public int hashCode() {
      int h = 0;
      Iterator<K> i = iterator();
      while (i.hasNext()) {
        K key = i.next();
        h += key.hashCode();

        V value = get(key);
        if (value != null) {
          h += value.hashCode();
        }
      }
      return h;
    }

    @Override
    public boolean isEmpty() {
      return !this.iterator().hasNext();
    }

    @Override
    public Ordering ordering() {
      return Ordering.UNSPECIFIED;
    }

    /**
     * Returns a new merged view in which values override this array; this array itself stays
     * unchanged.
     */
    @Override
    public AssociativeArray<K, V> put(AssociativeArray<K, V> values) {
      return merge(values, this);
    }

    /**
     * Wraps the single pair as a child over this; because Merged.get falls back to the parent on
     * null, putting a null value leaves an existing parent value visible.
     */
    @Override
    public AssociativeArray<K, V> put(K key, V value) {
      Map<K, V> values = new HashMap<K, V>();
      values.put(key, value);
      return put(fromMap(values));
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("{");
      b.append(Iterables
          .join(Iterables.transform(this, new Transform<K, String>() {
            @Override
            public String apply(K key) {
              StringBuilder b = new StringBuilder();
              V value = get(key);
              b.append(key);
              b.append("=");
              b.append(value);
              return b.toString();
            }
          }), ", "));
      b.append("}");
      return b.toString();
    }
  }

  /**
   * Mutable collector of entries; keys keep insertion order until sortOrder or naturalSortOrder
   * switches storage to a TreeMap.
   */
  public static class Builder<K, V>
      implements
      AssociativeArrayBuilder<Builder<K, V>, K, V> {
    @Override
    public Builder<K, V> add(AssociativeArray<K, V> values) {
      for (K key : values) {
        final V value = values.get(key);
        add(key, value);
      }
      return this;
    }

    @Override
    public Builder<K, V> add(K key, V value) {
      // A repeated key overwrites the value but keeps its original position in insertion order.
      this.values.put(key, value);
      return this;
    }

    @Override
    public AssociativeArray<K, V> build() {
      // Copying keeps the built array independent of later builder changes, and choosing TreeMap,
      // with the same comparator, or LinkedHashMap makes FromMap report SORTED or INSERTION
      // ordering.
      Map<K, V> copy = values instanceof SortedMap
          ? new TreeMap<K, V>((SortedMap<K, V>) values)
          : new LinkedHashMap<K, V>(values);
      return fromMap(copy);
    }

    @Override
    public Builder<K, V> clear() {
      values.clear();
      return this;
    }

    @Override
    public V get(Object key) {
      return this.values.get(key);
    }

    @Override
    public boolean isEmpty() {
      return this.values.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
      return this.values.keySet().iterator();
    }

    @Override
    public Builder<K, V> naturalSortOrder() {
      return sortOrder(null);
    }

    @Override
    public Builder<K, V> remove(Object key) {
      this.values.remove(key);
      return this;
    }

    /**
     * A null comparator means natural ordering, so keys must then be Comparable; keys equal under
     * the comparator collapse to one entry. Later adds go into the sorted map.
     */
    @Override
    public Builder<K, V> sortOrder(final Comparator<? super K> comparator) {
      final Map<K, V> old = this.values;
      final Map<K, V> sorted = new TreeMap<K, V>(comparator);
      sorted.putAll(old);
      this.values = sorted;
      old.clear();
      return this;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("Builder [values=");
      builder.append(this.values);
      builder.append("]");
      return builder.toString();
    }

    private Builder() {
    }

    private Map<K, V> values = new LinkedHashMap<K, V>();
  }

  /**
   * Implemented by merged views so unmerge can recover the overriding layer.
   */
  public static interface MergedArray<K, V> {
    public AssociativeArray<K, V> child();
  }

  private static class Empty extends Base<Object, Object> {

    @Override
    public Object get(Object key) {
      return null;
    }

    @Override
    public Iterator<Object> iterator() {
      return Iterators.empty();
    }

    @Override
    public int size() {
      return 0;
    }
  }

  private final static Empty EMPTY = new Empty();

  /**
   * Read-through wrapper whose ordering and comparator are fixed at construction from the wrapped
   * map's type.
   */
  private static final class FromMap<K, V> extends Base<K, V> {
    @Override
    public Comparator<? super K> comparator() {
      return comparator;
    }

    @Override
    public V get(Object key) {
      return map.get(key);
    }

    @Override
    public Iterator<K> iterator() {
      return map.keySet().iterator();
    }

    @Override
    public Ordering ordering() {
      return ordering;
    }

    @Override
    public int size() {
      return map.size();
    }

    private FromMap(Map<K, V> map) {
      this.map = map;
      // A SortedMap gives SORTED with its comparator; a LinkedHashMap means insertion order, and
      // any other map unspecified order with no comparator.
      if (map instanceof SortedMap) {
        this.ordering = Ordering.SORTED;
        @SuppressWarnings("unchecked")
        Comparator<? super K> c = ((SortedMap<K, ?>) map).comparator();
        this.comparator = c;
      } else if (map instanceof LinkedHashMap) {
        this.ordering = Ordering.INSERTION;
        this.comparator = null;
      } else {
        this.ordering = Ordering.UNSPECIFIED;
        this.comparator = null;
      }
    }

    private final Comparator<? super K> comparator;
    private final Map<K, V> map;
    private final Ordering ordering;
  }

  private static final class KeyToValue<K, V> implements Transform<K, V> {
    private KeyToValue(AssociativeArray<K, V> values) {
      this.values = values;
    }

    @Override
    public V apply(K key) {
      return values.get(key);
    }

    private final AssociativeArray<K, V> values;
  }

  /**
   * Two-layer view over child and parent; get, iterator and size handle a null parent by deferring
   * to child, while ordering and comparator always come from parent.
   */
  private static class Merged<K, V> extends Base<K, V>
      implements
      AssociativeArrays.MergedArray<K, V> {
    private Merged(AssociativeArray<K, V> child,
        AssociativeArray<K, V> parent) {

      this.child = child;
      this.parent = parent;
    }

    @Override
    public AssociativeArray<K, V> child() {
      return child;
    }

    @Override
    public Comparator<? super K> comparator() {
      return parent.comparator();
    }

    @Override
    public V get(Object key) {
      // A null from child, whether the key is absent or stored as null, falls back to parent.
      V value = child.get(key);
      if ((value == null) && (parent != null)) {
        value = parent.get(key);
      }
      return value;
    }

    @Override
    public Iterator<K> iterator() {
      if (parent == null) {
        return child.iterator();
      } else {
        // Parent keys go in first, so parent {a, b} and child {b, c} iterate as a, b, c; under
        // SORTED order the parent's comparator decides instead.
        Set<K> keys;
        if (Ordering.SORTED == ordering()) {
          keys = new TreeSet<K>(comparator());
        } else {
          keys = new LinkedHashSet<K>();
        }
        Iterables.add(keys, parent);
        Iterables.add(keys, child);
        return keys.iterator();
      }
    }

    @Override
    public Ordering ordering() {
      return parent.ordering();
    }

    /**
     * Rebuilds the key union on every call to count keys present in either layer, so cost grows
     * with both sizes.
     */
    @Override
    public int size() {
      if (parent == null) {
        return child.size();
      } else {
        Set<K> keys;
        if (Ordering.SORTED == ordering()) {
          keys = new TreeSet<K>(comparator());
        } else {
          keys = new LinkedHashSet<K>();
        }
        Iterables.add(keys, parent);
        Iterables.add(keys, child);
        return keys.size();
      }
    }

    private final AssociativeArray<K, V> child;
    private final AssociativeArray<K, V> parent;
  }

  /**
   * Holds the current immutable version in an AtomicReference; each read goes to whichever version
   * is current at that moment, so separate calls can see different versions.
   */
  private static final class Versioned<K, V> extends Base<K, V> implements
      VersionedAssociativeArray<K, V> {
    @Override
    public V get(Object key) {
      return version.get().get(key);
    }

    @Override
    public Iterator<K> iterator() {
      return version.get().iterator();
    }

    @Override
    public int size() {
      return version.get().size();
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("Versioned [version=");
      builder.append(System.identityHashCode(version.get()));
      builder.append(", ");
      builder.append(super.toString());
      builder.append("]");
      return builder.toString();
    }

    /**
     * Each builder starts from a copy of the version current when it was created.
     */
    @Override
    public VersionedAssociativeArray.VersionedBuilder<K, V>
        versionBuilder() {
      return new VersioningBuilder();
    }

    /**
     * compareAndSet compares references, so publishing fails if any other build replaced the
     * version since expectedVersion was read. Example: two builders start from V1; the first build
     * publishes V2, and the second then throws ConcurrentModificationException without publishing
     * its entries.
     */
    private void publish(final AssociativeArray<K, V> expectedVersion,
        final AssociativeArray<K, V> newVersion)
        throws ConcurrentModificationException {
      boolean published = version.compareAndSet(expectedVersion, newVersion);
      if (!published) {
        throw new ConcurrentModificationException();
      }
    }

    private final AtomicReference<AssociativeArray<K, V>> version =
        new AtomicReference<AssociativeArray<K, V>>(AssociativeArrays.empty());

    private class VersioningBuilder implements
        VersionedAssociativeArray.VersionedBuilder<K, V> {
      @Override
      public VersioningBuilder add(final AssociativeArray<K, V> values) {
        this.values.add(values);
        return this;
      }

      @Override
      public VersioningBuilder add(final K key, final V value) {
        this.values.add(key, value);
        return this;
      }

      @Override
      public VersionedAssociativeArray<K, V> build() {
        // Returns the shared versioned array, not a copy; since expectedVersion never moves, a
        // second build from the same builder fails.
        Versioned.this.publish(expectedVersion, values.build());
        return Versioned.this;
      }

      @Override
      public VersioningBuilder clear() {
        this.values.clear();
        return this;
      }

      @Override
      public V get(final Object key) {
        return this.values.get(key);
      }

      @Override
      public boolean isEmpty() {
        return this.values.isEmpty();
      }

      @Override
      public Iterator<K> iterator() {
        return this.values.iterator();
      }

      @Override
      public VersioningBuilder naturalSortOrder() {
        this.values.naturalSortOrder();
        return this;
      }

      @Override
      public VersioningBuilder remove(final Object key) {
        this.values.remove(key);
        return this;
      }

      @Override
      public VersioningBuilder sortOrder(
          final Comparator<? super K> comparator) {
        this.values.sortOrder(comparator);
        return this;
      }

      @Override
      public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("VersioningBuilder [expectedVersion=");
        builder.append(System.identityHashCode(expectedVersion));
        builder.append(", values=");
        builder.append(this.values);
        builder.append("]");
        return builder.toString();
      }

      /**
       * The expected version is taken here, at creation rather than at build, and its entries seed
       * the builder.
       */
      private VersioningBuilder() {
        this.expectedVersion = Versioned.this.version.get();
        this.values = AssociativeArrays.<K, V> builder();
        this.values.add(expectedVersion);
      }

      private final AssociativeArray<K, V> expectedVersion;
      private final AssociativeArrays.Builder<K, V> values;
    }
  }

  /**
   * Immutable Map copy; every mutator delegates to an unmodifiable map and throws
   * UnsupportedOperationException.
   */
  private static final class ToMap<K, V> implements Map<K, V> {

    ToMap(final AssociativeArray<K, V> array) {
      Map<K, V> target = new LinkedHashMap<K, V>();
      for (K key : array) {
        V value = array.get(key);
        target.put(key, value);
      }
      this.target = java.util.Collections.unmodifiableMap(target);
    }

    @Override
    public void clear() {
      this.target.clear();
    }

    @Override
    public boolean containsKey(Object key) {
      return this.target.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
      return this.target.containsValue(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
      return this.target.entrySet();
    }

    /**
     * Delegates to the copied map, so comparison follows Map equality and ignores order, unlike
     * AssociativeArrays.equals.
     */
    @Override
    public boolean equals(Object obj) {
      return this.target.equals(obj);
    }

    @Override
    public V get(Object key) {
      return this.target.get(key);
    }

    @Override
    public int hashCode() {
      return this.target.hashCode();
    }

    @Override
    public boolean isEmpty() {
      return this.target.isEmpty();
    }

    @Override
    public Set<K> keySet() {
      return this.target.keySet();
    }

    @Override
    public V put(K key, V value) {
      return this.target.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
      this.target.putAll(m);
    }

    @Override
    public V remove(Object key) {
      return this.target.remove(key);
    }

    @Override
    public int size() {
      return this.target.size();
    }

    @Override
    public String toString() {
      return this.target.toString();
    }

    @Override
    public Collection<V> values() {
      return this.target.values();
    }

    private final Map<K, V> target;
  }

}
