package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;

/**
 * Interface for a mapper to "wrap" a request by a new request which targets the right resource.
 *
 */
public interface URLMappingTarget {

    /**
     * Enhances the given scope with required services for a requests' scope.
     *
     * @param scope the scope to modify
     * @return the scope builder
     * @throws TargetNotAvailableException if the target of the mapping is not available
     */
    Services.Builder addServices(final Services.Builder scope) throws TargetNotAvailableException;

    /**
     * Returns the {@code request} if no filter was applied or a new (wrapped) request.
     *
     * @param request the request
     * @return if the filter matches, a new wrapped request otherwise the original request
     */
    ServletRequest doFilter(final ServletRequest request);

}
