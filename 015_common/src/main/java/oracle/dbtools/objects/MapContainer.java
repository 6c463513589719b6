package oracle.dbtools.objects;

import java.util.Set;

/**
 * A node of an object graph with named values.
 */
public interface MapContainer<V> {

	/**
	 * The names of the values, each one a key for get.
	 */
	Set<String> keySet();

	V get(String key);
}
