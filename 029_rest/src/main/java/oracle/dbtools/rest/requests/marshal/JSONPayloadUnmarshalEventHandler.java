/*
 * Builder contract for handlers that unmarshal a request payload. It adds a Maps factory for the
 * payload's fields and a list of per-parameter handler builders, and narrows the inherited return
 * types so calls can chain.
 */
package oracle.dbtools.rest.requests.marshal;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;

public interface JSONPayloadUnmarshalEventHandler extends JSONUnmarshalEventHandler {

	public interface Builder extends JSONUnmarshalEventHandler.Builder {

		@Override
		JSONPayloadUnmarshalEventHandler.Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);
		
		@Override
		JSONPayloadUnmarshalEventHandler.Builder allowFragment(boolean allowFragment);
		
		/**
		 * Factory whose builder collects the payload object's property values.
		 */
		JSONPayloadUnmarshalEventHandler.Builder maps(Maps maps);
		
		/**
		 * Each builder yields a handler that can claim named properties; the order of the list
		 * decides which handler wins.
		 */
		JSONPayloadUnmarshalEventHandler.Builder parameterHandlerBuilders(ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders);
		
		public JSONPayloadUnmarshalEventHandler build();
	}
}
