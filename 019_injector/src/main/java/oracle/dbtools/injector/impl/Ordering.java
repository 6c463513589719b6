package oracle.dbtools.injector.impl;

/**
 * The order in which elements should be visited, due to tie-breaking.
 */
enum Ordering {
    /**
     * Elements are sorted.
     */
    SORTED,
    /**
     * Orders of elements have been preserved.
     */
    INSERTION,
    /**
     * No guarantees are made about the order.
     */
    UNSPECIFIED
}
