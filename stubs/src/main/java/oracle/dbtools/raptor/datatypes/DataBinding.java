/* Stand-in for the maker's SQL tools data type library (bindings): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * A parameter to bind: its bind token, type and mode.
 */
public interface DataBinding {

    DataType getDataType();

    BindingMode getMode();

    String getName();
}
