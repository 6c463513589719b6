package oracle.dbtools.http.filters;

/**
 * Known priorities of filters in the streaming (response commit) filter chain.
 * These constants are provided as a convenience and are not enforced or
 * required.
 *
 * Generally higher priority values are invoked prior to lower priority values.
 */
public interface StreamingFiltersOrder
{
    /**
     * Ensure that services always execute over HTTPS when so configured.
     */
    int FORCE_HTTPS = Integer.MAX_VALUE;

    /**
     * Place after FORCE_HTTPS and as early in the filter chain as possible so
     * that all filters can switch error handling.
     */
    int ERROR_HANDLING = Integer.MAX_VALUE - 1;

    /**
     * Place after ERROR_HANDLING and before everything else to ensure that all
     * external access requests are validated (e.g. program paths validated) prior to any other processing.
     */
    int EXTERNAL_ACCESS_VALIDATION_HANDLING = Integer.MAX_VALUE - 2;

    /**
     * Place after EXTERNAL_ACCESS_VALIDATION_HANDLING to ensure all Location
     * headers are rewritten to be reflect the correct paths that will be
     * accessible within the bounds of the context path and not the internal path
     * hidden inside the servlet container.
     */
    int ABSOLUTE_LOCATION_HANDLING = Integer.MAX_VALUE - 3;

    /**
     * Provide CORS headers within the response. Should run late in the filter
     * chain so that filters can apply their headers before the CORS headers are
     * added.
     */
    int CORS_RESPONSE_HANDLING = Integer.MAX_VALUE - 4;

    /**
     * Place after EXTERNAL_ACCESS_VALIDATION_HANDLING to provide encapsulation,
     * but before EXTERNAL_SESSION_HANDLING to ensure that APEX sessions are
     * rewritten into external sessions.
     */
    int APEX_SESSION_REWRITE = Integer.MAX_VALUE - 5;

    /**
     * Place after APEX_SESSION_REWRITE to ensure that external session IDs are
     * replaced with the corresponding APEX session prior to delegating to a
     * handler.
     */
    int EXTERNAL_SESSION_HANDLING = Integer.MAX_VALUE - 6;

    /**
     * Lowest of the known priorities here, so it sits innermost around the handler, below the
     * other streaming filters.
     */
    int FORWARDING_FAILED = Integer.MAX_VALUE - 7;
}
