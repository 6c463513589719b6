package oracle.dbtools.http.filters;

/**
 * Priorities for the filters that retarget a request; higher values run first.
 */
public interface RetargettingFiltersOrder
{
    /**
     * To provide a chance to the CORS handling to dispatch 
     * to the right resource when a CORS Prefligh request is made.
     */
    int CORS_DISPATCHING = Integer.MAX_VALUE;
    /**
     * Runs just after CORS dispatching.
     */
    int FORWARDING = Integer.MAX_VALUE - 1;
}
