/* Stand-in for the maker's SQL tools data type library (a value as text): a small working replacement. */
package oracle.dbtools.raptor.datatypes.util;

/**
 * The text of a database value; null for the null value.
 */
public final class StringValue {

    private final String text;

    public StringValue(final Object value) {
        this.text = value == null ? null : value.toString();
    }

    public boolean isNull() {
        return text == null;
    }

    @Override
    public String toString() {
        return text;
    }
}
