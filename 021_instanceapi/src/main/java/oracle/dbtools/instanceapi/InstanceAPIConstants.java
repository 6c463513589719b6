package oracle.dbtools.instanceapi;

public interface InstanceAPIConstants
{
    /**
     * Servlet path
     */
    public static final String DATABASE_POOLS_SERVLET_PATH = "database-pools-cache/";

    /**
     * Name of the setting holding the HTTP header name where the token is sent
     */
    public static final String HEADER_NAME ="instance.api.header";

    /**
     * Measured in bytes of the configured token. A shorter token never authorises, even when the
     * header matches it.
     */
    public static final int MINIMUM_TOKEN_VALUE_LENGTH = 16;
    /**
     * Instance API plugin name
     */
    public static final String PLUGIN_NAME = "ords-instance-api";

    /**
     * Servlet path
     */
    public static final String STATUS_SERVLET_PATH = "status";

    /**
     * Name of the setting holding the environment variable name where the token is stored
     */
    public static final String TOKEN_NAME ="instance.api.token";
}
