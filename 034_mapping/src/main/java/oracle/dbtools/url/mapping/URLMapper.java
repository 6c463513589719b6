package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Interface for implementations to provide {@link URLMapping}s based on the given request.
 */
public interface URLMapper {

    /**
     * Returns the mapping for the given request.
     * @param request the request
     * @return the {@code URLMapping}
     */
    URLMapping map(ServletRequest request);

}
