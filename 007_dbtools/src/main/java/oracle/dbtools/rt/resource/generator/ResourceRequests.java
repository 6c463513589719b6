/*
 * Static helper, not instantiable, that splits the results of running a resource into response
 * headers and response values. Only explicit parameters with OUT or INOUT access are considered,
 * and each one is looked up in the results by its bind name.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;

public abstract class ResourceRequests {
	private ResourceRequests() {
	}

	public static Pair<EntityHeaders, Map<String, Object>> outboundValues( ResourceRequest request,
			Map<String, Object> results ) {

		EntityHeadersBuilder b = Entities.headers();
		// LinkedHashMap keeps the values in parameter declaration order.
		Map<String, Object> params = new LinkedHashMap<>();
		for( ResourceParameter p : outbound( request ) ) {
			Object value = results.get( p.bindName() );
			// Missing or null results are skipped. Example: a HEADER-kind OUT parameter named
			// Location with result "/items/7" adds header Location: /items/7, while a parameter of
			// any other kind goes into the map under its original name.
			if( value == null )
				continue;
			else if( p.kind() == ResourceParameter.Kind.HEADER )
				b.header( p.originalName(), value.toString() );
			else
				params.put( p.originalName(), value );
		}
		return Pair.pair( b.build(), params );
	}

	private static Iterable<ResourceParameter> outbound( ResourceRequest request ) {
		return Iterables.select( request.explicitParameters(), new Selector<ResourceParameter>() {
			@Override
			public Boolean apply( ResourceParameter x ) {
				return x.access() == ParameterAccess.OUT || x.access() == ParameterAccess.INOUT;
			}
		} );
	}
}
