/*
 * Unmarshals a request payload object into a fields builder obtained from the supplied Maps,
 * delegating each property value to a sub-handler. When no delegate is active and the current
 * scope is a property name, accept picks the first parameter handler that accepts that name,
 * falling back to a JSONDefaultUnmarshalEventHandlerImpl. The delegate then receives every token
 * until it produces a value or rejects. Produced values go through rollup, which pops the property
 * name and adds the name and value to the fields. Every sub-handler is built with this object as
 * its scope provider.
 */
package oracle.dbtools.rest.requests.marshal;

import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

public class JSONPayloadUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler implements JSONPayloadUnmarshalEventHandler {

	private final Maps maps;
	/**
	 * Fields of the current object; null outside START_OBJECT and END_OBJECT.
	 */
	private ImmutableMap.Builder<String,Object> fields;
	private List<JSONParameterUnmarshalEventHandler> parameterHandlers;
	private final JSONUnmarshalEventHandler defaultHandler;
	/**
	 * Delegate reading the current property's value; null while this handler reads braces and
	 * names itself.
	 */
	private JSONUnmarshalEventHandler handler;
	
	protected JSONPayloadUnmarshalEventHandlerImpl(boolean allowFragment, Maps maps, ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
		super(allowFragment);
		this.maps = maps;
		this.fields = null;
		// One default handler is built up front and reused for every property no parameter handler
		// claims.
		this.defaultHandler = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(this).build();
		ImmutableList.Builder<JSONParameterUnmarshalEventHandler> parameterHandlers = Immutables.lists().builder();
		for (JSONParameterUnmarshalEventHandler.Builder parameterHandlerBuilder : parameterHandlerBuilders) {
			parameterHandlers.add(parameterHandlerBuilder.scopeProvider(this).build());
		}
		this.parameterHandlers = parameterHandlers.build();
		this.handler = null;
	}
	
	protected JSONPayloadUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, Maps maps, ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
		super(scopeProvider);
		this.maps = maps;
		this.fields = null;
		this.defaultHandler = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(this).build();
		ImmutableList.Builder<JSONParameterUnmarshalEventHandler> parameterHandlers = Immutables.lists().builder();
		for (JSONParameterUnmarshalEventHandler.Builder parameterHandlerBuilder : parameterHandlerBuilders) {
			parameterHandlers.add(parameterHandlerBuilder.scopeProvider(this).build());
		}
		this.parameterHandlers = parameterHandlers.build();
		this.handler = null;
	}
	
	@Override
	public Acceptance accept(JSONToken event) throws BadRequestException {
		Acceptance acceptance = Acceptance.REJECTED;
		// A PROPERTY_NAME scope means a name was just pushed and its value starts with this token.
		if (this.handler == null && getScopeTokenType() == JSONToken.Type.PROPERTY_NAME) {
			String name = getScopeToken().propertyName();
			for (JSONParameterUnmarshalEventHandler parameterHandler : this.parameterHandlers) {
				if (parameterHandler.acceptsParameter(name)) {
					this.handler = parameterHandler;
					break;
				}
			}
			if (this.handler == null) {
				this.handler = this.defaultHandler;
			}
		}
		if (this.handler != null) {
			acceptance = this.handler.accept(event);
			// ACCEPTED keeps the delegate for the next token; PRODUCED stores its result under the
			// pending name and clears it; REJECTED clears it and passes the rejection up.
			switch (acceptance) {
			case ACCEPTED:
				break;
			case PRODUCED:
				acceptance = rollup(acceptance, this.handler.getResult());
				this.handler = null;
				break;
			case REJECTED:
			default:
				this.handler = null;
				break;
			}
		} else {
			// With no delegate, the token goes to the base class handling.
			acceptance =  super.accept(event);
		}
		return acceptance;
	}

	/**
	 * Only object structure and names are handled here; arrays and scalars at this level come back
	 * REJECTED, since property values always go to a delegate.
	 */
	protected Acceptance process(Acceptance acceptance, JSONToken event) {
		Object candidate = null;
		switch (event.type()) {
		case START_OBJECT:
			pushToken(event);
			// Starting the object replaces any earlier fields with a fresh builder.
			this.fields = this.maps.builder();
			break;
		case END_OBJECT:
			if (hasToken()) {
				popToken(); // toss start object
				// The produced value is the fields builder itself, not a built map.
				candidate = this.fields;
				this.fields = null;
				acceptance = Acceptance.PRODUCED;
			}
			break;
		case PROPERTY_NAME:
			pushToken(event);
			break;
		default:
			acceptance = Acceptance.REJECTED;
			break;
		}

		acceptance = rollup(acceptance, candidate);
		return acceptance;
	}

	/**
	 * A produced value under a pending name is added to the fields and becomes ACCEPTED; otherwise
	 * it is the handler result.
	 */
	protected Acceptance rollup(final Acceptance acceptance, final Object candidate) {
		Acceptance result = acceptance;
		if (result == Acceptance.PRODUCED) {
			if (getScopeTokenType() == JSONToken.Type.PROPERTY_NAME) {
				JSONToken name = popToken();
				this.fields.add(name.propertyName(), candidate);
				result = Acceptance.ACCEPTED;
			} else {
				this.setResult(candidate);
			}
		}
		return result;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * maps has no default and is passed to the constructor as set. With the default empty
	 * parameterHandlerBuilders, every property goes to the default handler.
	 */
	public static class Builder implements JSONPayloadUnmarshalEventHandler.Builder {

		private boolean allowFragment;
		private Maps maps;
		private JSONUnmarshalScopeProvider scopeProvider;
		private ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders;
		
		Builder() {
			this.allowFragment = false;
			this.scopeProvider = null;
			this.parameterHandlerBuilders = Immutables.lists().empty();
		}
		
		@Override
		public JSONPayloadUnmarshalEventHandler build() {
			JSONPayloadUnmarshalEventHandler result;
			if (scopeProvider != null) {
				result = new JSONPayloadUnmarshalEventHandlerImpl(scopeProvider, maps, parameterHandlerBuilders);
			} else {
				result = new JSONPayloadUnmarshalEventHandlerImpl(allowFragment, maps, parameterHandlerBuilders);
			}
			return result;
		}
		
		@Override
		public Builder maps(Maps maps) {
			this.maps = maps;
			return this;
		}

		@Override
		public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
			this.scopeProvider = scopeProvider;
			this.allowFragment = false;
			return this;
		}
		
		@Override
		public Builder allowFragment(boolean allowFragment) {
			this.allowFragment = allowFragment;
			this.scopeProvider = null;
			return this;
		}

		@Override
		public Builder parameterHandlerBuilders(ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
			this.parameterHandlerBuilders = parameterHandlerBuilders;
			return this;
		}

	}
}
