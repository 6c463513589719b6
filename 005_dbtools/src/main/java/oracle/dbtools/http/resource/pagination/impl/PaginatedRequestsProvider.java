package oracle.dbtools.http.resource.pagination.impl;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationContext;

/**
 * Provider
 *
 */
@Provides
public class PaginatedRequestsProvider implements PaginatedRequests {

   // -------------------------------------------------------- Constructors

   /**
    * Constructor.
    * @param requests common operations on requests
    */
   @Inject
   public PaginatedRequestsProvider(HttpRequests requests) {
      this.requests = requests;
   }

   // ---------------------------------------------------- Implemented Interfaces

   @Override
   public boolean hasPagination(HttpServletRequest request) {
      // Any field that is present counts, even with an empty value, because only null is treated
      // as absent.
      for (String field : PaginationContext.QUERY_FIELDS) {
         String value = request.getParameter(field);
         if (value != null)
            return true;
      }
      return false;
   }

   @Override
   public HttpServletRequest modify(HttpServletRequest request) {

      PaginationContext.Builder context = PaginationContextImpl.builder(deps);
      // Values are read from the original request below, because this copy has every pagination
      // field stripped.
      HttpServletRequestBuilder modified = requests.modify(request);
      for (String name : PaginationContext.QUERY_FIELDS)
         modified.removeParameter(name);

      // An absent or empty parameter is stored as -1.
      context.pageOffset(getPaginationParameter(request, "page"));
      context.itemOffset(getPaginationParameter(request, "offset"));
      context.limit(getPaginationParameter(request, "limit"));

      modified.addAttribute(PAGINATION_CONTEXT_ATTR, context.build());
      return modified.build();
   }

   @Override
   public HttpServletRequest revert(HttpServletRequest request) {
      PaginationContext ctx = paginationContext(request);
      // A request with no attached context is returned unchanged, so reverting twice gives the
      // same request.
      if (ctx == null)
         return request;
      HttpServletRequestBuilder reverted = requests.modify(request);
      reverted.removeAttribute(PAGINATION_CONTEXT_ATTR);
      // Only positive values are restored, so 0 and -1 both leave the parameter out. When both
      // page and offset are positive, only page is restored.
      if (ctx.pageOffset() > 0)
         reverted.setParameter("page", Long.toString(ctx.pageOffset()));
      else if (ctx.itemOffset() > 0)
         reverted.setParameter("offset", Long.toString(ctx.itemOffset()));
      if (ctx.limit() > 0)
         reverted.setParameter("limit", Long.toString(ctx.limit()));
      return reverted.build();
   }

   @Override
   public String withoutPaginationFields(String path) {
      QueryString qs = QueryString.parse(path);
      for (String name : PaginationContext.QUERY_FIELDS)
         qs = qs.remove(name);
      return qs.toString();
   }

   // ------------------------------------------------------ Non-public Methods

   /**
    * Get a pagination parameter value.
    * @param request the request to obtain the parameter from
    * @param name the name of the parameter to get the value of
    * @return the parameter's value or a negative number if there is no such parameter
    */
   private long getPaginationParameter(HttpServletRequest request, String name) {
      long value = -1;
      String text = request.getParameter(name);
      if (!NullOrEmpty.nullOrEmpty(text))
         value = (Long)PrimitiveTypes.valueOf(text, Long.class, true);
      return value;
   }

   /**
    * Obtain the pagination context that is attached to the given request.
    * @param request the request to obtain context from
    * @return the context or null
    */
   private PaginationContext paginationContext(HttpServletRequest request) {
      PaginationContext ctx = (PaginationContext)request.getAttribute(PAGINATION_CONTEXT_ATTR);
      return ctx;
   }

   // -------------------------------------------------------- Private Data

   private final PaginationContextImpl.Dependencies deps = new PaginationContextImpl.Dependencies();

   private final HttpRequests requests;

   /**
    * Attribute key is the interface's fully qualified name, so reading it back needs no access to
    * this class.
    */
   private static final String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();
}
