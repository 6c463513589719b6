/* Stand-in for the maker's SQL tools data type library (a value that cannot be turned into the form asked for): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * A value that cannot be given in the form asked for.
 */
public class DataTypeMarshallingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataTypeMarshallingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
