package oracle.dbtools.query.filtering.impl;

/**
 * The JSON filter object is not well formed or uses an unknown operator.
 */
public class FilterSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilterSyntaxException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying JSON or date parse failure as the cause.
     */
    public FilterSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
