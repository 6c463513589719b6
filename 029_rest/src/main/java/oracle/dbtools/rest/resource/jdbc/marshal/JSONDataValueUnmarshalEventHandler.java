package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.EncodeAs;

/**
 * A {@code JSONUnmarshalEventHandler} for data base data values.
 */
public interface JSONDataValueUnmarshalEventHandler extends JSONUnmarshalEventHandler {

	/**
	 * Creates a builder for JSON unmarshal event handlers for data base data values.
	 * 
	 * @return a new builder
	 */
	public static JSONDataValueUnmarshalEventHandler.Builder builder() {
		return new JSONDataValueUnmarshalEventHandler.Builder();
	}

	/**
	 * Builder for JSON data value unmarshal event handlers.
	 */
	public static class Builder {

		// default configuration
		private boolean allowFragment = false;
		private JSONUnmarshalScopeProvider scopeProvider = null;
		private DataType datatype = null;

		Builder() {
		}

		// //////////////////////////////////////////////////////////////////////////////
		//
		// Build
		//
		// //////////////////////////////////////////////////////////////////////////////

		/**
		 * Builds a JSON data value unmarshal event handler.
		 * 
		 * @return a new JSON data value unmarshal event handler
		 */
		public JSONDataValueUnmarshalEventHandler build() {
			// Data types encoded as JSON keep their value as raw JSON text; all others are
			// unmarshalled token by token. A null data type throws here, so datatype must be set
			// before build.
			if (datatype.getEncodeAs() == EncodeAs.JSON) {
				// As with scopeProvider, a set scope provider wins over allowFragment.
				return scopeProvider != null ? new JSONDataValueUnmarshalEventHandlerJson(scopeProvider, datatype) : new JSONDataValueUnmarshalEventHandlerJson(allowFragment, datatype);
			} else {
				return scopeProvider != null ? new JSONDataValueUnmarshalEventHandlerImpl(scopeProvider, datatype) : new JSONDataValueUnmarshalEventHandlerImpl(allowFragment, datatype);
			}
		}

		// //////////////////////////////////////////////////////////////////////////////
		//
		// Scope Provider
		//
		// //////////////////////////////////////////////////////////////////////////////

		/**
		 * Configures the builder to build a JSON data value unmarshal event handler.
		 * 
		 * @param scopeProvider
		 *            the scope provider for the event handler
		 * @return this builder, i.e., {@code this}
		 */
		public JSONDataValueUnmarshalEventHandler.Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
			// Clears allowFragment, because a handler that has a scope provider never uses it.
			this.scopeProvider = scopeProvider;
			this.allowFragment = false;
			return this;
		}

		// //////////////////////////////////////////////////////////////////////////////
		//
		// Settings
		//
		// //////////////////////////////////////////////////////////////////////////////

		/**
		 * Configures the builder to build a JSON data value unmarshal event handler.
		 * 
		 * @param allowFragment
		 *            {@code true} to configure the event handler to allow JSON text fragments, e.g. 42, to be parsed; {@code false} otherwise
		 * @return this builder, i.e., {@code this}
		 */
		public JSONDataValueUnmarshalEventHandler.Builder allowFragment(boolean allowFragment) {
			this.allowFragment = allowFragment;
			// Clears any scope provider, so this call switches the builder back to standalone
			// mode.
			this.scopeProvider = null;
			return this;
		}

		/**
		 * Configures the data type of the values the event handler unmarshals.
		 * 
		 * @param datatype
		 *            the data type of the unmarshalled values
		 * @return this builder, i.e., {@code this}
		 */
		public JSONDataValueUnmarshalEventHandler.Builder datatype(DataType datatype) {
			this.datatype = datatype;
			return this;
		}

	}

}
