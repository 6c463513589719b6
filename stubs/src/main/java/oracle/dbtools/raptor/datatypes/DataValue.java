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
     * The value in the given form; the stand-in holds one form only, the Java object.
     */
    default Object getTypedValue(final ValueType valueType) {
        return getTypedValue();
    }

    /**
     * The value's data type; null for a value made without one.
     */
    default DataType getDataType() {
        return null;
    }

    /**
     * Whether the value can be written out; the stand-in's values all can.
     */
    default boolean isSupported() {
        return true;
    }

    /**
     * The value as text.
     */
    default oracle.dbtools.raptor.datatypes.util.StringValue getStringValue() {
        return new oracle.dbtools.raptor.datatypes.util.StringValue(getTypedValue());
    }

}
