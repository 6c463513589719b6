package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * This interface declares the interface to be provided to a resource generator
 * source.
 * 
 * @see ResourceDispatcher
 * 
 */
public interface ResourceRequest {

	/**
	 * The explicitly declared parameters.
	 * 
	 * @see #implicitParameters()
	 */
	Iterable<ResourceParameter> explicitParameters();
	/**
	 * The resource content, a PL/SQL block to execute or a SQL query.
	 */
	String content();

	/**
	 * The names of the implicit parameters.
	 * 
	 * @see #explicitParameters()
	 */
	Iterable<String> implicitParameters();
	
	/**
	 * Values bound to the statement's input parameters, keyed by bind name.
	 */
	Map<String, Object> inboundValues();

	/**
	 * The maximum number of items per page to be returned in the results set.
	 */
	int itemsPerPage();

	/**
	 * Splits statement results into response headers and output values for the explicit OUT and
	 * INOUT parameters.
	 */
	Pair<EntityHeaders, Map<String, Object>> outboundValues( Map<String, Object> results );

	/**
	 * The preferred MIME types. 
	 */
	String[] preferredContentType();

	/**
	 * The underlying HTTP request, used for the principal, headers and document base.
	 */
	RequestEntity request();
}
