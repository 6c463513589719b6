/* Stand-in for the maker's SQL tools data type library (typed values): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * A value of a database type, as handed to and read from the driver.
 */
public class DataValue {

    DataValue(final DataType dataType, final Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * The value in the driver's form, or null.
     */
    public Object getInternalValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private final DataType dataType;

    private final Object value;
}
