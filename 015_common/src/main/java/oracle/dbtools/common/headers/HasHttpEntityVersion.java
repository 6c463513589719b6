package oracle.dbtools.common.headers;

/**
 * Something that carries the {@link HttpEntityVersion} of the HTTP entity it was read from.
 */
public interface HasHttpEntityVersion {
    /**
     * Two versions compare equal only when both header values match.
     */
    HttpEntityVersion entityVersion();
}
