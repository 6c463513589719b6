/* Stand-in for the maker's data modeler string utilities: a small working replacement. */
package oracle.dbtools.crest.util.string;

import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;

/**
 * String helpers for writing JSON by hand.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * The text escaped for use inside a JSON string value (quotes, backslashes and control
     * characters); null gives the empty string.
     */
    public static String encodeAttributeValueJSON(String value) {
        if (value == null) {
            return "";
        }
        String quoted = JSONWrapBufferedOutputStream.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
