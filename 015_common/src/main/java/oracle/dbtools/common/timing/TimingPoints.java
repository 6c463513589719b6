package oracle.dbtools.common.timing;

import javax.servlet.http.HttpServletRequest;

/**
 * Timing points shared across components.
 */
public abstract class TimingPoints {

    private TimingPoints() {
        // Utility class
    }

    /**
     * The timing point covering the whole of a request, named after its method and URI.
     */
    public static TimingPoint request(final HttpServletRequest request) {
        // A new point is made on each call. The name carries the method and the URI without the
        // query string, e.g. "request GET /app/x", so requests for the same method and path give
        // equal points.
        return new TimingPoint(TimingPoint.TIMING, "request " + request.getMethod() + " " + request.getRequestURI());
    }

    public static final TimingPoint DISPATCH = new TimingPoint(TimingPoint.TIMING, "dispatch");
    public static final TimingPoint URL_MAPPING = new TimingPoint(TimingPoint.FINE_TIMING, "URL mapping");

}
