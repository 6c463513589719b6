/* Stand-in for the maker's JDBC driver base of its own SQL value types: holds the value as the JDBC value it stands for. */
package oracle.sql;

import java.sql.SQLException;

public abstract class Datum {

    protected Datum(final Object value) {
        this.value = value;
    }

    /**
     * The value as the standard JDBC type.
     */
    public Object toJdbc() throws SQLException {
        return value;
    }

    /**
     * Values with a text form convert to {@code String}.
     */
    public boolean isConvertibleTo(final Class<?> type) {
        return type == String.class;
    }

    public String stringValue() throws SQLException {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass() && value.equals(((Datum) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private final Object value;
}
