package oracle.dbtools.url.mapping;

/**
 * Provides priority definitions for URL mappings.
 */
public interface URLMappingPriority {

    /**
     * Priority of the default pool mappings.
     */
    int DEFAULT_POOL_MAPPINGS = 10;

    /**
     * Priority of the file based mappings.
     */
    int FILE_MAPPINGS = 9;

    /**
     * Priority of the cloud mappings.
     */
    int CLOUD_MAPPINGS = 8;

}
