package oracle.dbtools.http.servlet;

/**
 * An immutable {@link javax.servlet.http.HttpServletRequest}, modified by way of the builder returned from
 * {@link #modify()}.
 */
public interface ImmutableHttpServletRequest extends HttpServletRequestLine,
        oracle.dbtools.ords.embed.http.ImmutableHttpServletRequest {

    /**
     * Returns a builder seeded with this request's values; the request itself is left unchanged.
     */
    @Override
    public HttpServletRequestBuilder modify();
}
