/*
 * Wraps a plain servlet so the dispatcher can score it and service it. Scoring is delegated to the
 * dispatch metadata. Servicing forwards to the wrapped servlet only after the metadata, given the
 * servlet's EnabledBy and DisabledBy annotations and the request, reports it enabled.
 * Authorization and error handling defer to the wrapped servlet when it implements
 * HasDynamicAuthorization or ErrorResponseHandler, and otherwise fall back to the base class.
 * Lifecycle calls pass through, and init hands the wrapped servlet this adaptor's own
 * configuration.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

public class DispatchableServletAdaptor extends DispatchableServletBase implements DispatchableServlet
{
	private ErrorResponseHandler errorHandler;
	private final DispatchMetaData  metadata;
	private final Servlet           servlet;

	public DispatchableServletAdaptor(DispatchMetaData metadata, Servlet servlet, DispatchableServletDependencies deps)
	{
	    super(deps);
	    
        this.metadata = metadata;
		this.servlet = servlet;
		
        // Resolved once here, so onError only needs a null check to choose between the servlet's
        // handler and the base behaviour.
        if (servlet instanceof ErrorResponseHandler) {
            this.errorHandler = (ErrorResponseHandler) servlet;
		} else {
			this.errorHandler = null;
		}
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request)
	{
		return metadata.canDispatch(request);
	}

	@Override
	public void destroy()
	{
		servlet.destroy();
	}

	@Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException
    {
	    // There are three outcomes. The servlet's own constraint is used as is. The base-class
	    // constraint replaces the sentinel USE_DEFAULT_CONSTRAINTS when the servlet returns it.
	    // The sentinel itself is returned when the servlet does not implement
	    // HasDynamicAuthorization, leaving the caller to interpret it.
	    AuthorizationConstraint constraint = null;

	    if (servlet instanceof HasDynamicAuthorization)
	    {
	        HasDynamicAuthorization auth = (HasDynamicAuthorization) servlet;
	        constraint = auth.getConstraint(request);

	        /* use the framework-established security constraints */
	        if (HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS.equals(constraint))
	            constraint = super.getConstraint(request);
	    } else {
	        /* servlet does not care */
	        constraint = HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS;
	    }

	    return constraint;
	}

	/**
	 * Gives the wrapped servlet the configuration this adaptor was initialised with, so both see
	 * the same ServletConfig.
	 */
	public void init() throws ServletException
	{
	    servlet.init(getServletConfig());
	}

	@Override
    public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
			throws ServletException, IOException
	{
        if (errorHandler == null) {
            return super.onError(request, response, statusCode, cause);
        }
		
		return errorHandler.onError(request, response, statusCode, cause);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DispatchableServletAdaptor [metadata=");
		builder.append(metadata);
		builder.append(", servlet=");
		builder.append(servlet);
		builder.append("]");
		return builder.toString();
	}

    /**
     * Throws DisabledException instead of servicing when the servlet is disabled. The check runs
     * on every request because the metadata decides per request.
     */
    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
	    if (isServletDisabled(req))
	    {
	        throw new DisabledException();
	    }
	    
	    servlet.service(req, resp);
	}

    /**
     * Reads the annotations from the wrapped servlet's class, not the adaptor's. With no
     * annotations, both lists are empty and the condition is null, leaving the decision wholly to
     * metadata.isDisabled.
     */
    private boolean isServletDisabled(HttpServletRequest req)
    {
        List<String> disabledBy = new ArrayList<String>();
        List<String> enabledBy = new ArrayList<String>();
        String enabledByCondition = null;
        
        EnabledBy enabledByAnnotation = servlet.getClass().getAnnotation(EnabledBy.class);
        if (enabledByAnnotation != null)
        {
            enabledBy.addAll(Arrays.asList(enabledByAnnotation.value()));
            enabledByCondition = enabledByAnnotation.condition().toString();
        }
        
        DisabledBy disabledByAnnotation = servlet.getClass().getAnnotation(DisabledBy.class);
        if (disabledByAnnotation != null)
            disabledBy.addAll(Arrays.asList(disabledByAnnotation.value()));
        
        return metadata.isDisabled(req, disabledBy, enabledBy, enabledByCondition);
    }

    private static final long serialVersionUID = -6943185859227664348L;
}
