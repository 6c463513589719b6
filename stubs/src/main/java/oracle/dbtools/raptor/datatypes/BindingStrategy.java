/* Stand-in for the maker's SQL tools data type library (binding of values): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds one parameter of a statement by position: sets an IN value, registers an OUT one, and
 * reads the OUT value back after execution.
 */
public class BindingStrategy {

    BindingStrategy(final DataType dataType, final DataBinding binding) {
        this.dataType = dataType;
        this.binding = binding;
    }

    public void bind(final PreparedStatement stmt, final DataValue value) throws SQLException {
        final BindingMode mode = binding.getMode() == null ? BindingMode.IN : binding.getMode().getEffectiveMode();
        final int sqlType = dataType.getSqlDataType(ValueType.DATUM);
        if (mode == BindingMode.OUT || mode == BindingMode.IN_OUT) {
            this.stmt = (CallableStatement) stmt;
            this.stmt.registerOutParameter(index, sqlType);
        }
        if (mode == BindingMode.IN || mode == BindingMode.IN_OUT) {
            final Object internal = value == null ? null : value.getTypedValue();
            if (internal == null) {
                stmt.setNull(index, sqlType);
            } else {
                stmt.setObject(index, internal);
            }
        }
    }

    /**
     * The value read back for an OUT parameter.
     */
    public Object getOutput() throws SQLException {
        return stmt.getObject(index);
    }

    /**
     * Takes the position from a bind token of the form {@code :N}.
     */
    public void setByPositionBindToken(final String token) {
        index = Integer.parseInt(token.substring(1));
    }

    private final DataBinding binding;

    private final DataType dataType;

    private int index;

    private CallableStatement stmt;
}
