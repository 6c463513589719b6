/* Stand-in for the maker's SQL tools data type library (parameters): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * A parameter of a statement.
 */
public class DataParameter implements DataBinding {

    DataParameter(final String name, final DataType dataType, final BindingMode mode) {
        this.name = name;
        this.dataType = dataType;
        this.mode = mode;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public BindingMode getMode() {
        return mode;
    }

    @Override
    public String getName() {
        return name;
    }

    private final DataType dataType;

    private final BindingMode mode;

    private final String name;
}
