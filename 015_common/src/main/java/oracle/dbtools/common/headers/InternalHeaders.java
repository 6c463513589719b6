package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Headers the components use to pass instructions to each other inside one request; their names
 * start with {@value #PREFIX} and they are never exposed to clients.
 */
public final class InternalHeaders implements CharSequence {

    /** The location a handler asks the request to be forwarded to. */
    public static final InternalHeaders FORWARD = new InternalHeaders("FORWARD");
    /** The response status a handler asks for. */
    public static final InternalHeaders STATUS_CODE = new InternalHeaders("STATUS-CODE");
    /** The identity domain of the user. */
    public static final InternalHeaders IDENTITY_DOMAIN = new InternalHeaders("IDENTITY-DOMAIN");
    /** The identity service of the user. */
    public static final InternalHeaders IDENTITY_SERVICE = new InternalHeaders("IDENTITY-SERVICE");
    /** Whether cross origin access to the response is allowed ({@code ALLOW} or {@code DENY}). */
    public static final InternalHeaders CORS_ACCESS = new InternalHeaders("CORS-ACCESS");

    private InternalHeaders(final String name) {
        // Every name carries the prefix, so isInternalHeader recognises all of them.
        this.name = PREFIX + name;
    }

    /**
     * @return true for the name of an internal header (compared ignoring case)
     */
    public static boolean isInternalHeader(final String name) {
        // Only the prefix is checked, so any header name starting with it counts, not just the
        // constants here; a name shorter than the prefix never matches.
        return name != null && name.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * @return the value of this header in the request, or null
     */
    public String get(final HttpServletRequest request) {
        // Reads by the full prefixed name.
        return request.getHeader(name);
    }

    /**
     * @return the value of this header set in the response, or null
     */
    public String get(final HttpServletResponse response) {
        return response.getHeader(name);
    }

    public void set(final HttpServletResponse response, final String value) {
        response.setHeader(name, value);
    }

    /**
     * @return true when {@code name} is the name of this header (compared ignoring case)
     */
    public boolean matches(final CharSequence name) {
        // Header names are compared ignoring case, as HTTP treats them.
        return name != null && this.name.equalsIgnoreCase(name.toString());
    }

    /**
     * @return the header name
     */
    public String name() {
        return name;
    }

    /**
     * As a CharSequence, a constant can be passed anywhere a header name is taken as text.
     */
    @Override
    public char charAt(final int index) {
        return name.charAt(index);
    }

    @Override
    public int length() {
        return name.length();
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return name.subSequence(start, end);
    }

    @Override
    public String toString() {
        return name;
    }

    public static final String PREFIX = "X-APEX-";

    private final String name;
}
