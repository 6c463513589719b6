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

}
