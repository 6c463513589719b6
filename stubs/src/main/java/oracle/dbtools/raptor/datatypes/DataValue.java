/* Stand-in for the maker's SQL tools data value type (a database value with its data type): a small working
   replacement that only gives the value as a Java object. */
package oracle.dbtools.raptor.datatypes;

/**
 * A value read from or bound to the database.
 */
public interface DataValue {

    /**
     * The value as a Java object: a String, Number, Boolean, java.sql/java.time value, byte[] or null.
     */
    Object getTypedValue();

    /**
     * The type of the value, or null when it is not known.
     */
    default DataType getDataType() {
        return null;
    }

    /**
     * True: the stand-in's values are all given as Java objects.
     */
    default boolean isSupported() {
        return true;
    }

    default oracle.dbtools.raptor.datatypes.util.StringValue getStringValue() {
        return new oracle.dbtools.raptor.datatypes.util.StringValue(getTypedValue());
    }

}
