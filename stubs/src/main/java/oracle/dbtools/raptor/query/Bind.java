/* Stand-in for the maker's SQL tools bind variable (a named value bound into a statement): a small working replacement. */
package oracle.dbtools.raptor.query;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * A bind variable: its name, data type, value and direction.
 */
public class Bind {

    public enum Mode {
        IN, OUT, INOUT, RETURNING
    }

    public Bind(final String name, final DataType dataType, final DataValue dataValue, final Mode mode) {
        this(name, null, dataType, dataValue, mode);
    }

    /**
     * A bind found in SQL text: its name and the texts of its declared type, value, mode, data type
     * and comment, of which the type is kept.
     */
    public Bind(String name, String type, String value, String mode, String dataType, String comment) {
        this(name, type, null, null, Mode.IN);
    }

    private Bind(final String name, final String type, final DataType dataType, final DataValue dataValue, final Mode mode) {
        this.name = name;
        this.type = type;
        this.dataType = dataType;
        this.dataValue = dataValue;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public DataValue getDataValue() {
        return dataValue;
    }

    /**
     * Sets the value the statement handed back for an OUT or IN OUT bind.
     */
    public void setDataValue(final DataValue dataValue) {
        this.dataValue = dataValue;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * The value as text; null when there is none.
     */
    public String getValue() {
        final Object value = dataValue == null ? null : dataValue.getTypedValue();
        return value == null ? null : value.toString();
    }

    /**
     * The type name the variable was declared with; null for a bind given with its data type.
     */
    public String getType() {
        return type;
    }

    private final String name;

    private final String type;

    private final DataType dataType;

    private DataValue dataValue;

    private final Mode mode;
}
