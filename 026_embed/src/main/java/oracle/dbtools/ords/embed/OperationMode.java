package oracle.dbtools.ords.embed;

/**
 * The operation mode for REST APIs.
 *
 * <p>
 * Unless otherwise specified, Embedded REST Data Services makes assumptions
 * about usage based on operation mode.
 */
public enum OperationMode {

    /**
     * Design time rejects user generated content but answers errors as JSON.
     */
    DESIGN_TIME(false, true),

    /**
     * Run time permits user generated content and formats errors for a UI.
     */
    RUN_TIME(true, false);

    private final boolean allowUserGeneratedContent;

    private final boolean useJsonErrorResponse;

    private OperationMode(boolean allowUserGeneratedContent, boolean useJsonErrorResponse) {
        this.allowUserGeneratedContent = allowUserGeneratedContent;
        this.useJsonErrorResponse = useJsonErrorResponse;
    }

    /**
     * Whether to allow user generated content in REST APIs.
     * 
     * @return allow
     */
    public boolean allowUserGeneratedContent() {
        return allowUserGeneratedContent;
    }

    /**
     * If true, REST APIs should return JSON error responses instead of errors
     * formatted for use in a UI.
     * 
     * @return {@code true} if JSON error responses are used in this mode
     */
    public boolean useJsonErrorResponse() {
        return useJsonErrorResponse;
    }
}
