package oracle.dbtools.common.util;

import java.util.Set;

/**
 * A collection of values filed under keys.
 */
public interface HasKeys<K> {

	/**
	 * Takes Object, as Map.containsKey does, so a key of any type can be tested.
	 */
	boolean containsKey(Object key);

	Set<K> keySet();
}
