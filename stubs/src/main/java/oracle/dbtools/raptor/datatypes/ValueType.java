/* Stand-in for the maker's SQL tools data type library (value kinds): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * The form a value is handled in; {@link #DATUM} is the driver's own form, {@link #JDBC} the form
 * JDBC hands over.
 */
public enum ValueType {
    DATUM, JDBC
}
