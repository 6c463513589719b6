/*
 * Header multimap keyed by case-insensitive HeaderName. containsKey, get, isEmpty, keySet and size
 * take MultiMap's own default bodies. entries, map, values, equals, hashCode and toString are left
 * for implementations.
 */
package oracle.dbtools.ords.embed.http;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Headers built with only case-insensitive type {@link HeaderName}.
 */
public interface HttpHeaders
    extends
        MultiMap<HeaderName, String> {

    public default boolean containsKey(Object key) {
        return MultiMap.super.containsKey(key);
    }

    public Collection<Map.Entry<HeaderName, String>> entries();

    public boolean equals(Object obj);

    public default String get(Object key) {
        return MultiMap.super.get(key);
    }

    public int hashCode();

    public default boolean isEmpty() {
        return MultiMap.super.isEmpty();
    }

    public default Set<HeaderName> keySet() {
        return MultiMap.super.keySet();
    }

    /**
     * Map view over the headers.
     * 
     * @return map of header names to values
     */
    public Map<HeaderName, Collection<String>> map();

    public default int size() {
        return MultiMap.super.size();
    }

    public String toString();

    /**
     * Returns every value stored under the name, whereas get yields a single String.
     */
    public Collection<String> values(Object key);
}
