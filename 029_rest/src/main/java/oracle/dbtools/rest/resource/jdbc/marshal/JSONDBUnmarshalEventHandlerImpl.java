/*
 * Dispatches JSON unmarshal events for named properties to a data value handler whose type is
 * found by looking up the property name in a map of data types. While no delegate is active,
 * accept checks whether the current scope token is a property name with a mapped type and, if so,
 * builds a delegate for that type. It then forwards every event to that delegate until it reports
 * PRODUCED, keeps that value as the result and drops the delegate. The class is itself a scope
 * provider, and in scope-provider mode each delegate reads its scope through it.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.http.errors.BadRequestException;
import java.util.Map;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalScopeProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;

public class JSONDBUnmarshalEventHandlerImpl extends JSONAbstractUnmarshalScopeProvider implements JSONDBUnmarshalEventHandler {

	/**
	 * Delegate for the property being read; it is null between values, so the next mapped property
	 * gets a fresh one.
	 */
	private JSONDataValueUnmarshalEventHandler handler;
	private final JSONDataValueUnmarshalEventHandler.Builder handlerBuilder;
	private final Map<String, DataType> dataTypeMap;
	private Object result;

	private JSONDBUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, Map<String, DataType> dataTypeMap) {
		super(scopeProvider);
		// Delegates built here take this object as their scope provider.
		this.handlerBuilder = JSONDataValueUnmarshalEventHandler.builder().scopeProvider(this);
		this.handler = null;
		this.dataTypeMap = dataTypeMap;
		this.result = null;
	}

	private JSONDBUnmarshalEventHandlerImpl(boolean allowFragment, Map<String, DataType> dataTypeMap) {
		super((JSONUnmarshalScopeProvider) null);
		this.handlerBuilder = JSONDataValueUnmarshalEventHandler.builder().allowFragment(allowFragment);
		this.handler = null;
		this.dataTypeMap = dataTypeMap;
		this.result = null;
	}

	@Override
	public boolean acceptsParameter(String name) {
		// Only names with a non-null entry count, and a null map accepts nothing.
		return dataTypeMap != null ? dataTypeMap.get(name) != null : false;
	}

	@Override
	public JSONUnmarshalEventHandler.Acceptance accept(JSONToken event) throws BadRequestException {
		// Stays REJECTED when the scope is not a property name or the name has no data type, e.g.
		// an unmapped property "x".
		JSONUnmarshalEventHandler.Acceptance acceptance = JSONUnmarshalEventHandler.Acceptance.REJECTED;
		if (this.handler == null && getScopeTokenType() == JSONToken.Type.PROPERTY_NAME) {
			DataType datatype = dataTypeMap.get(getScopeToken().propertyName());
			if (datatype != null) {
				// The builder is shared across properties, so the datatype is set again before
				// each build and replaces the previous property's type.
				handlerBuilder.datatype(datatype);
				handler = handlerBuilder.build();
			}
		}
		if (handler != null) {
			acceptance = this.handler.accept(event);
			if (acceptance == JSONUnmarshalEventHandler.Acceptance.PRODUCED) {
				this.result = handler.getResult();
				// Clearing the delegate lets the next property name trigger a fresh lookup, while
				// result keeps the last value produced.
				this.handler = null;
			}
		}
		return acceptance;
	}

	@Override
	public Object getResult() {
		return this.result;
	}

	public static JSONDBUnmarshalEventHandlerImpl.Builder builder() {
		return new JSONDBUnmarshalEventHandlerImpl.Builder();
	}

	/**
	 * Builder for JSON data base unmarshal event handlers.
	 */
	public static class Builder implements JSONDBUnmarshalEventHandler.Builder {

		// default configuration
		private boolean allowFragment = false;
		private JSONUnmarshalScopeProvider scopeProvider = null;
		private Map<String, DataType> dataTypeMap = null;

		Builder() {
		}

		// //////////////////////////////////////////////////////////////////////////////
		//
		// Build
		//
		// //////////////////////////////////////////////////////////////////////////////

		/**
		 * Builds a JSON data base unmarshal event handler.
		 */
		@Override
		public JSONDBUnmarshalEventHandler build() {
			// A set scope provider wins; otherwise the handler parses standalone, using the
			// allowFragment setting.
			return scopeProvider != null ? new JSONDBUnmarshalEventHandlerImpl(scopeProvider, dataTypeMap) : new JSONDBUnmarshalEventHandlerImpl(allowFragment, dataTypeMap);
		}

		/**
		 * Configures the builder to build a JSON data base unmarshal event handler.
		 * 
		 * @param scopeProvider
		 *            the scope provider for the event handler
		 */
		@Override
		public JSONDBUnmarshalEventHandlerImpl.Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
			this.scopeProvider = scopeProvider;
			// scopeProvider and allowFragment exclude each other, so whichever is set last decides
			// the mode.
			this.allowFragment = false;
			return this;
		}

		/**
		 * Configures the builder to build a JSON data base unmarshal event handler.
		 * 
		 * @param allowFragment
		 *            {@code true} to configure the event handler to allow JSON text fragments, e.g. 42, to be parsed; {@code false} otherwise
		 */
		@Override
		public JSONDBUnmarshalEventHandlerImpl.Builder allowFragment(boolean allowFragment) {
			this.allowFragment = allowFragment;
			this.scopeProvider = null;
			return this;
		}

		@Override
		public Builder dataTypeMap(Map<String, DataType> dataTypeMap) {
			this.dataTypeMap = dataTypeMap;
			return this;
		}
	}

}
