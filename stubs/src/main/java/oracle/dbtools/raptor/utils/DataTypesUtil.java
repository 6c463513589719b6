/* Stand-in for the maker's SQL tools utilities (data type names): a small working replacement. */
package oracle.dbtools.raptor.utils;

/**
 * Helpers for data type names.
 */
public final class DataTypesUtil {

    private DataTypesUtil() {
    }

    /**
     * The type name in its plain form: upper case, without length or precision, single spaces;
     * e.g. {@code timestamp(6) with time zone} gives {@code TIMESTAMP WITH TIME ZONE}.
     */
    public static String reformatDataTypeString(final String type) {
        if (type == null) {
            return null;
        }
        return type.replaceAll("\\([^)]*\\)", " ").trim().replaceAll("\\s+", " ").toUpperCase();
    }
}
