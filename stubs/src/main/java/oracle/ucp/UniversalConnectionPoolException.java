/* Stand-in for the maker's connection pool exception: a small working replacement. */
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {

    public UniversalConnectionPoolException(String message) {
        super(message);
    }

    public UniversalConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
