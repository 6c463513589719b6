/* Stand-in for the maker's SQL tools data type library (a value as text): a small working replacement. */
package oracle.dbtools.raptor.datatypes.util;

/**
 * A value's text; null for a null value.
 */
public class StringValue {

    private final Object value;

    public StringValue(final Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
