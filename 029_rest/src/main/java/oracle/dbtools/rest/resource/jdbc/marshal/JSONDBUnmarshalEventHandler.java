package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A {@code JSONUnmarshalEventHandler} for data base data values.
 */
public interface JSONDBUnmarshalEventHandler extends JSONParameterUnmarshalEventHandler {

	/**
	 * A builder for JSON unmarshal event handlers for data base data values.
	 */
	public static interface Builder extends JSONParameterUnmarshalEventHandler.Builder {

		/**
		 * Builds a JSON unmarshal event handler for data base data values.
		 * 
		 * @return a new JSON unmarshal event handler
		 */
		JSONDBUnmarshalEventHandler build();

		/**
		 * Sets the scope provider and clears any fragment setting, so only one of the two applies.
		 */
		Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

		/**
		 * Sets fragment handling and clears any scope provider; the last of the two calls wins.
		 */
		Builder allowFragment(boolean allowFragment);

		/**
		 * Maps property names to the data type used to unmarshal each property's value.
		 */
		Builder dataTypeMap(Map<String,DataType> dataTypeMap);

	}

}
