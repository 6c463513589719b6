/* Stand-in for the maker's SQL tools data type library (named values): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * A value with a name.
 */
public class NamedValue<T> {

    public NamedValue(final String name, final T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    private final String name;

    private final T value;
}
