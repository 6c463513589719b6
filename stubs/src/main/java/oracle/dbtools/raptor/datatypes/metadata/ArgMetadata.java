/* Stand-in for the maker's SQL tools data type library (argument descriptions): a small working replacement. */
package oracle.dbtools.raptor.datatypes.metadata;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * An argument of a stored procedure or function: its name, mode and type.
 */
public class ArgMetadata {

    public ArgMetadata(final String name, final BindingMode mode, final TypeMetadata type) {
        this.name = name;
        this.mode = mode;
        this.type = type;
    }

    /**
     * The argument's type, named by the argument.
     */
    public NamedValue<TypeMetadata> extractTypeMetadata(final DataTypeFactory factory) {
        return new NamedValue<>(name, type);
    }

    public BindingMode getMode() {
        return mode;
    }

    private final BindingMode mode;

    private final String name;

    private final TypeMetadata type;
}
