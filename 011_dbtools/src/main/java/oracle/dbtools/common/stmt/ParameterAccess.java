/*
 * Lists the three directions a statement parameter can have and converts them to and from
 * lower-case text and BindingMode. Null text or a null mode both map to IN.
 */
package oracle.dbtools.common.stmt;

import java.util.Locale;

import oracle.dbtools.raptor.datatypes.BindingMode;

public enum ParameterAccess {
    /** The parameter is an input parameter. */
    IN,
    /** The parameter is both an input and an output parameter. */
    INOUT,
    /** The parameter is an output parameter. */
    OUT;

    @Override
    public String toString() {
        // Gives lower-case names such as inout, the form value(String) reads back.
        return name().toLowerCase();
    }

    public BindingMode asBindingMode() {
        BindingMode mode;
        switch (this) {
        case INOUT:
            mode = BindingMode.IN_OUT;
            break;
        case OUT:
            mode = BindingMode.OUT;
            break;
        case IN:
        default:
            mode = BindingMode.IN;
            break;
        }
        return mode;
    }

    public static ParameterAccess value(String text) {
        if (text == null) {
            return IN;
        }
        // Matching ignores case, so "Out" gives OUT. Text that names no constant, such as
        // "in_out", makes valueOf throw IllegalArgumentException.
        return ParameterAccess.valueOf(text.toUpperCase(Locale.ROOT));
    }

    public static ParameterAccess value(BindingMode bindingMode) {
        ParameterAccess access;
        if (bindingMode != null) {
            // Switches on the effective mode rather than the mode itself; anything other than
            // IN_OUT or OUT becomes IN.
            switch (bindingMode.getEffectiveMode()) {
            case IN_OUT:
                access = INOUT;
                break;
            case OUT:
                access = OUT;
                break;
            case IN:
            default:
                access = IN;
                break;
            }
        } else {
            access = IN;
        }
        return access;
    }
}
