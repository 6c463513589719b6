package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * The query of an item resource gave no row: the item does not exist (404).
 */
public class JDBCItemDoesNotExistException extends NotFoundException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no message; the 404 comes from NotFoundException.
     */
    public JDBCItemDoesNotExistException() {
        super();
    }
}
