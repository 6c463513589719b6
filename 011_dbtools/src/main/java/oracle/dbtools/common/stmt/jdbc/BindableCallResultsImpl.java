/*
 * Read-only view of the call's output map that also keeps the originating call and its row counts.
 * The typed get looks up the raw value and converts it to the requested class through
 * PrimitiveTypes.valueOf.
 */
package oracle.dbtools.common.stmt.jdbc;

import oracle.dbtools.common.immutables.FilteredMap;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.PrimitiveTypes;

public final class BindableCallResultsImpl extends FilteredMap<String, Object> implements BindableCallResults {

    public BindableCallResultsImpl(final BindableCall call, final int[] rowsAffected, final ImmutableMap<String, Object> results) {

        super(results);

        this.call = call;
        this.rowsAffected = rowsAffected;
    }

    public BindableCall call() {

        return call;
    }

    public <V> V get(final Object key, final Class<V> valueType) {

        final Object value = get(key);

        // The unchecked cast trusts valueOf to return an instance of valueType; an absent key
        // passes null to the conversion.
        return (V) PrimitiveTypes.valueOf(value, valueType);
    }

    public int[] rowsAffected() {

        // Returns the array that was passed in; for a batch there is one entry per batched
        // statement.
        return rowsAffected;
    }

    private final BindableCall call;
    private final int[] rowsAffected;
}
