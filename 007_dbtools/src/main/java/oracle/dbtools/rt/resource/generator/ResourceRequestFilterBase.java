/*
 * Wraps another ResourceRequest and forwards every method to it unchanged. Subclasses override
 * only the methods whose answers they need to alter. For everything else they rely on the
 * forwarding, or reach the wrapped request directly through the protected target.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.RequestEntity;

public class ResourceRequestFilterBase implements ResourceRequest {
	/**
	 * Never reassigned; the constructor doesn't check for null, so a null target fails on the
	 * first forwarded call.
	 */
	protected final ResourceRequest target;
	
	public ResourceRequestFilterBase( ResourceRequest target ) {
		this.target = target;
	}

	@Override
	public String content() {
		return target.content();
	}

	@Override
	public Iterable<ResourceParameter> explicitParameters() {
		return target.explicitParameters();
	}

	@Override
	public Iterable<String> implicitParameters() {
		return target.implicitParameters();
	}

	@Override
	public Map<String, Object> inboundValues() {
		return target.inboundValues();
	}

	@Override
	public int itemsPerPage() {
		return target.itemsPerPage();
	}

	@Override
	public Pair<EntityHeaders, Map<String, Object>> outboundValues( Map<String, Object> parameters ) {
		return target.outboundValues( parameters );
	}

	@Override
	public String[] preferredContentType() {
		return target.preferredContentType();
	}

	@Override
	public RequestEntity request() {
		return target.request();
	}
}
