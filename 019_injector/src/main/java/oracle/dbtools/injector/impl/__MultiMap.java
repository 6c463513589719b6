package oracle.dbtools.injector.impl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Multimap whose keys are kept in insertion or sorted order.
 */
class __MultiMap<K, V> {
    /**
     * Creates the backing map for the given ordering.
     */
    private Map<K, Collection<V>> map(final int size, final Ordering ordering,
            final Comparator<? super K> comparator) {

        // TreeMap sorts keys with the comparator, or by natural order when it is null; the size
        // hint only applies to the insertion-ordered map.
        if (Ordering.SORTED == ordering) {
            return new TreeMap<K, Collection<V>>(comparator);
        }

        // LinkedHashMap keeps keys in the order the source map iterates them.
        return new LinkedHashMap<K, Collection<V>>(size);
    }

    /**
     * Creates an immutable map from the specified map.
     * 
     * @param values
     *            The map whose values are the newly created static maps values.
     */
    protected __MultiMap(final Map<K, Collection<V>> values, final Ordering ordering,
            Comparator<? super K> comparator) {
        this.ordering = ordering;
        this.comparator = comparator;
        // Sized by key count only; the list grows when a key holds several values.
        final Collection<Map.Entry<K, V>> elements = new ArrayList<Map.Entry<K, V>>(values.size());
        final Map<K, Collection<V>> map = map(values.size(), ordering, comparator);
        for (Map.Entry<K, Collection<V>> element : values.entrySet()) {
            K key = element.getKey();
            // The builder keeps its own lists after build(), so sharing them would let later
            // builder calls change this map.
            Collection<V> vals = new ArrayList<V>(element.getValue()); // defensive
            map.put(key, vals);
            for (V value : vals) {
                // The flattened order follows the source map, not the comparator, so entries()
                // stays in insertion order even for SORTED maps.
                elements.add(new AbstractMap.SimpleEntry<K, V>(key, value));
            }
        }
        this.byKey = map;
        this.elements = elements;
    }

    /**
     * The comparator used for the sorted keySet().
     * 
     * @return The comparator used for keys.
     */
    public Comparator<? super K> comparator() {
        return this.comparator;
    }

    /**
     * Returns <code>true</code> if this multimap contains the specified key.
     * 
     * @param key
     *            Potential key of the map
     * @return <code>true</code> if this multimap contains the specified key
     */
    public boolean containsKey(final Object key) {
        return this.byKey.containsKey(key);
    }

    /**
     * Returns a collection view of the "flattened" mappings contained in this multimap.
     * 
     * @return A collection view of the mappings contained in this multimap
     */
    public Collection<Map.Entry<K, V>> entries() {
        return this.elements;
    }

    /*
     * Method checks value equivalence
     */
    @Override
    public boolean equals(final Object obj) {

        if (obj instanceof __MultiMap) {
            __MultiMap<?, ?> other = (__MultiMap<?, ?>) obj;
            // Compares the flattened lists in order, so the same pairs added in a different order
            // are unequal; ordering and comparator are ignored.
            return this.elements.equals(other.entries());
        }

        return super.equals(obj);
    }

    /**
     * Returns the first value associated with the given key, or null if none is found.
     * 
     * @param key
     *            Potential key of the map
     * @return First value associated with the key or <code>null</code>
     */
    public V get(final Object key) {
        final Collection<V> values = values(key);
        return __Iterables.first(values);
    }

    @Override
    public int hashCode() {
        // Hashes the same list equals() compares, keeping the two consistent.
        return this.elements.hashCode();
    }

    /**
     * @return <code>true</code> if this map has no elements
     */
    public boolean isEmpty() {
        return this.elements.isEmpty();
    }

    /**
     * Returns the set of keys contained in the map
     * 
     * @return Returns the set of keys contained in the map
     */
    public Set<K> keySet() {
        Set<K> keys = null;
        switch (this.ordering) {
        case SORTED:
            // A new TreeSet is built on every call, so the caller gets a detached, modifiable copy
            // rather than a view.
            keys = new TreeSet<K>(this.comparator);
            keys.addAll(this.byKey.keySet());
            break;
        default:
            // Insertion ordering returns a read-only view of the live key set instead.
            keys = Collections.unmodifiableSet(this.byKey.keySet());
        }

        return keys;
    }

    /**
     * Internal representation of the values
     * 
     * @return map of values
     */
    public Map<K, Collection<V>> map() {
        // This is the internal map with its internal lists, not a copy.
        return this.byKey;
    }

    /**
     * Return a builder for this map.
     * @return builder
     */
    public Builder<K, V> modify() {
        // Only the entries are copied; the builder starts with INSERTION ordering and no
        // comparator, so those must be set again.
        return new Builder<K, V>(elements.size()).add(this);
    }
    
    /**
     * Indicates the ordering of keys.
     * 
     * @return INSERTION or SORTED
     */
    public Ordering ordering() {
        return this.ordering;
    }

    /**
     * @return number of elements in map
     */
    public int size() {
        return this.elements.size();
    }

    @Override
    public String toString() {
        Iterator<Map.Entry<K, V>> i = entries().iterator();
        if (!i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<K, V> e = i.next();
            K key = e.getKey();
            V value = e.getValue();
            // Printing a map that contains itself would recurse without end. A key with two values
            // prints twice, e.g. {a=1, a=2}.
            sb.append(key == this ? "(this MultiMap)" : key);
            sb.append('=');
            sb.append(value == this ? "(this MultiMap)" : value);
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }

    /**
     * Returns a collection view of all values contained in this map with the given key.
     *
     * @param key potential key of the map (or null)
     * @return values associated with the key (possibly empty) or <code>null</code> if the key is not associated with any values
     */
    public Collection<V> values(final Object key) {
        final Collection<V> values = this.byKey.get(key);
        if (values == null) {
            return null;
        }
        // A key can map to an empty collection when the builder removed its last value, so
        // containsKey can be true while get finds nothing.
        return Collections.unmodifiableCollection(values);
    }

    private final Map<K, Collection<V>> byKey;
    private final Comparator<? super K> comparator;
    private final Collection<Map.Entry<K, V>> elements;
    private final Ordering ordering;

    /**
     * Static builder for multimaps
     * @return builder
     */
    static <K, V> Builder<K, V> builder() {
        // 100 is only the initial capacity of the builder's map.
        return new Builder<K, V>(100);
    }
    
    /**
     * Builder class for multimaps
     */
    static class Builder<K, V> {
        /**
         * LinkedHashMap keeps keys in insertion order; build() hands that order on to entries().
         */
        private final Map<K, Collection<V>> elements;
        private Comparator<? super K> comparator = null;
        private Ordering ordering = Ordering.INSERTION;

        Builder(int size) {
            elements = new LinkedHashMap<K,Collection<V>>(size);
        }

        /**
         * Adds the entries of <code>m</code> to the current dictionary
         * 
         * @param m
         *            The entries that will be added to the map
         * @return The updated dictionary
         */
        public Builder<K, V> add(final __MultiMap<? extends K, ? extends V> m) {
            for (Map.Entry<? extends K, ? extends V> entry : m.entries()) {
                // Pairs already present are added again, so duplicates are kept.
                add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * 
         * @param key
         *            In multimaps, an entry may have multiple values
         * @param value
         *            value associated with the key
         * @return The updated dictionary
         */
        public Builder<K, V> add(final K key, final V value) {
            Collection<V> values = elements.get(key);
            if (values == null) {
                // A list is used so repeated values for one key are all kept, in insertion order.
                values = new ArrayList<V>();
                elements.put(key, values);
            }
            values.add(value);
            return this;
        }

        /**
         * Adds the entries of <code>m</code> to the current dictionary
         * 
         * @param m
         *            The entries that will be added to the map
         * @return The updated dictionary
         */
        public Builder<K, V> add(final Map<? extends K, ? extends V> m) {
            for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public __MultiMap<K,V> build() {
            // The constructor copies every list, so the builder stays usable after build().
            return new __MultiMap<K, V>(elements, ordering, comparator);
        }

        public Builder<K, V> clear() {
            this.elements.clear();
            return this;
        }

        public Builder<K, V> comparator(Comparator<? super K> comparator) {
            this.comparator = comparator;
            return this;
        }

        public boolean contains(final Object key, final Object value) {
            final Collection<V> values = values(key);

            if (values == null) {
                return false;
            }

            return values.contains(value);
        }

        public boolean containsKey(final Object key) {
            return this.elements.containsKey(key);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // Only the collected entries are compared; ordering and comparator are not.
            Builder other = (Builder) obj;
            if (elements == null) {
                if (other.elements != null)
                    return false;
            } else if (!elements.equals(other.elements))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((elements == null) ? 0 : elements.hashCode());
            return result;
        }

        public boolean isEmpty() {
            return this.elements.isEmpty();
        }
        
        public Builder<K,V> ordering(Ordering ordering) {
            this.ordering = ordering;
            return this;
        }
        
        public Builder<K,V> remove(Object key) {
            this.elements.remove(key);
            return this;
        }
        
        public Builder<K,V> remove(Object key, Object value) {
            Collection<V> values = values(key);
            if (values != null) {
                // Removes one occurrence only, and leaves the key in place even when its list
                // becomes empty.
                values.remove(value);
            }
            return this;
        }

       /**
        * Counts keys, unlike __MultiMap.size(), which counts every key-value pair.
        */
       public int size() {
            return this.elements.size();
        }

        @Override
        public String toString() {
            // Builds a full multimap on every call.
            return build().toString();
        }

        public Collection<V> values(final Object key) {
            // Returns the live list, so changes to it go straight into the builder; null when the
            // key is absent.
            Collection<V> values = this.elements.get(key);
            return values;
        }
    }
}
