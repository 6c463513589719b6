package oracle.dbtools.url.mapping;

/**
 * Creates {@link RequestMapper}s.
 */
public interface RequestMappers {

    /**
     * A mapper matching every request.
     */
    RequestMapper anyPath();

    /**
     * A mapper matching requests whose first path segment below the context path is {@code basePath}.
     */
    RequestMapper basePath(String basePath);

    /**
     * A mapper matching requests addressed to {@code host}.
     */
    RequestMapper host(String host);

}
