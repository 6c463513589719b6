package oracle.dbtools.http.resources;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;

/**
 * Filters an HTTP resource to be handled.
 */
public interface HttpResourceFilter {

   /**
    * Apply a filter operation on a requested resource.
    * HTTP request information provided by the servlet container is available via <code>request</code>.
    * @param request HTTP request as provided by the servlet container
    * @param resource the current successfully resolved resource to filter
    * @return a filtered resource
    */
   public Resource apply(HttpServletRequest request, Resource resource);
}
