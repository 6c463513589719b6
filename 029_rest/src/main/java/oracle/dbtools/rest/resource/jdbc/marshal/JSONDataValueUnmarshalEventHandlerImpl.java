/*
 * Turns a stream of JSON tokens into a data value by replaying them as start, body and end calls
 * on a data value unmarshal handler for one data type. The inherited token stack tracks nesting:
 * container starts and property names are pushed, and values and container ends pop them, so each
 * member is started with its property name. When the stack is empty after an event, the top-level
 * value is complete and becomes the result.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

public class JSONDataValueUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler implements JSONDataValueUnmarshalEventHandler {
	private final DataValueUnmarshalHandler hd;
	
	public JSONDataValueUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, DataType datatype) {
		super(scopeProvider);
		this.hd = new JSONDataValueUnmarshalHandler(datatype);
	}
	
	public JSONDataValueUnmarshalEventHandlerImpl(boolean allowFragment, DataType datatype) {
		super(allowFragment);
		this.hd = new JSONDataValueUnmarshalHandler(datatype);
	}
	
	protected Acceptance process(Acceptance acceptance, JSONToken event) {
		JSONToken.Type eventType = event.type();
		boolean isNull = false;
		switch (eventType) {
		case START_OBJECT:
		case START_ARRAY:
			String name = null;
			if (hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME) {
				JSONToken nameToken = this.popToken();
				name = nameToken.propertyName();
			} 
			hd.startDataValue(name, isNull);
			this.pushToken(event);
			break;
		case END_ARRAY:
		case END_OBJECT:
			if (hasToken()) {
				this.popToken();
				hd.endDataValue();
			}
			break;
		case PROPERTY_NAME:
			this.pushToken(event);
			break;
		// Falls through to the scalar case with isNull set, so the value is started and ended with
		// no body.
		case NULL_VALUE:
			isNull = true;
		default:
			name = null;
			if (hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME) {
				JSONToken nameToken = this.popToken();
				name = nameToken.propertyName();
			} 
			hd.startDataValue(name, isNull);
			if (!isNull) {
				hd.bodyDataValue(bodyText(event));
			}
			hd.endDataValue();
			break;
		}	
		// For {"a":1}, START_OBJECT is pushed, "a" is pushed, 1 pops "a" and END_OBJECT pops the
		// start, so the stack is empty only at the end.
		if (!hasToken()) {
			setResult(hd.getDataValue());
			acceptance = Acceptance.PRODUCED;
		}
		return acceptance;
	}
	
	/**
	 * Numbers and booleans are rendered with toString; all other tokens use their string value.
	 */
	private String bodyText(JSONToken token) {
		String result;
		switch (token.type()) {
		case NUMERIC_VALUE:
			result = token.numberValue().toString();
			break;
		case BOOLEAN_VALUE:
			result = Boolean.toString(token.booleanValue());
			break;
		default:
			result = token.stringValue();
			break;
		}
		return result;
	}

}
