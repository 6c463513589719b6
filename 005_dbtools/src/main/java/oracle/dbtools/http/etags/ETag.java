package oracle.dbtools.http.etags;

/**
 * Provides constants regarding ETag.
 * <p>
 */
public interface ETag
{
    /**
     * The ETag method, this is a synthetic HTTP method, it is not a real HTTP
     * method.
     */
    public static final String METHOD = "ETAG";

}
