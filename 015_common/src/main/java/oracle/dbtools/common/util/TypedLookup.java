package oracle.dbtools.common.util;

/**
 * A {@link Lookup} that can also convert the value it finds to a wanted type.
 */
public interface TypedLookup extends Lookup<Object> {

	<V> V get(Object key, Class<V> valueType);
}
