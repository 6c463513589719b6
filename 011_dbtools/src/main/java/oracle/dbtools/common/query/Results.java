package oracle.dbtools.common.query;

/**
 * Paginated result rows.
 */
public interface Results extends ResultRowIterator, Paginated {
}
