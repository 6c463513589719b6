package oracle.dbtools.http.resource.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Pagination-related operations on HTTP requests.
 *
 */
public interface PaginatedRequests {

   /**
    * Test for presence of pagination parameters.
    * @param request the request to inspect
    * @return true if there is at least one pagination parameter
    */
   public boolean hasPagination(HttpServletRequest request);

   /**
    * Remove pagination fields from a query string.
    * @param qs a query string starting with <code>?</code> or an empty string that defaults to <code>?</code>
    * @return the query string without any pagination fields
    */
   public String withoutPaginationFields(String qs);

   /**
    * Apply pagination to the given request context.
    * Applying pagination may lead to a modified request, a request where pagination parameters and attributes have
    * been removed in exchange for an attached {@link PaginationContext}.
    * <p/>
    * Applying pagination to a request where pagination fields have already been applied triggers undefined behaviour.
    * @param request the request to whose context pagination will be applied
    * @return a new request with pagination fields tucked away in an attribute, or the same request instance
    */
   public HttpServletRequest modify(HttpServletRequest request);

   /**
    * Revert pagination on the given request context.
    * @param request the request to revert pagination
    * @return a new request if reverting pagination was applied, or the same request instance
    */
   public HttpServletRequest revert(HttpServletRequest request);
}
