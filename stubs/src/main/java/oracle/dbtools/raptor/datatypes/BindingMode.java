/* Stand-in for the maker's SQL tools data type library (bind modes): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * How a parameter is bound: passed in, read back, both, or the return value of a function.
 */
public enum BindingMode {
    IN, OUT, IN_OUT, RETURN;

    /**
     * The mode the binding works as: a return value is read back like an OUT parameter.
     */
    public BindingMode getEffectiveMode() {
        return this == RETURN ? OUT : this;
    }
}
