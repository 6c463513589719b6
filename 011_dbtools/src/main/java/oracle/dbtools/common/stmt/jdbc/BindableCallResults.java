/*
 * Immutable name-to-value map of a call's outputs, which also carries per-statement row counts and
 * the call it came from.
 */
package oracle.dbtools.common.stmt.jdbc;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.TypedLookup;

public interface BindableCallResults extends ImmutableMap<String, Object>, TypedLookup {

    default boolean isEmpty() {

        return 0 == size();
    }

    BindableCall call();

    int[] rowsAffected();

    Object get(Object key);

    <V> V get(Object key, Class<V> valueType);
}
