/*
 * Unmarshals a value whose data type is encoded as JSON by re-serializing the incoming tokens into
 * a text buffer and handing that text to a data value unmarshal handler as a single body. The
 * token stack tracks nesting as in the plain data value handler, but the data value is started
 * only once, at the top level, with that level's property name. When the stack empties, the
 * buffered text becomes the body, the value is ended and taken as the result, and the buffer and
 * writer are replaced so the instance can read another value.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.io.IOException;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

public class JSONDataValueUnmarshalEventHandlerJson extends JSONRequestUnmarshalEventHandler implements JSONDataValueUnmarshalEventHandler {
	private final DataValueUnmarshalHandler hd;
	private final JSONStreamsProvider jsonProvider;
	/**
	 * Not final, because it is replaced together with jsonText after each completed value.
	 */
	private JSONWriter jsonWriter;
	private StringBuilder jsonText;
	
	public JSONDataValueUnmarshalEventHandlerJson(JSONUnmarshalScopeProvider scopeProvider, DataType datatype) {
		super(scopeProvider);
		this.hd = new JSONDataValueUnmarshalHandler(datatype);
		this.jsonProvider = new JSONStreamsProvider();
		this.jsonText = new StringBuilder();
		this.jsonWriter = jsonProvider.jsonWriter(this.jsonText);
	}
	
	public JSONDataValueUnmarshalEventHandlerJson(boolean allowFragment, DataType datatype) {
		super(allowFragment);
		this.hd = new JSONDataValueUnmarshalHandler(datatype);
		this.jsonProvider = new JSONStreamsProvider();
		this.jsonText = new StringBuilder();
		this.jsonWriter = jsonProvider.jsonWriter(this.jsonText);
	}
	
	protected Acceptance process(Acceptance acceptance, JSONToken event) {
		JSONToken.Type eventType = event.type();
		// every token is written back as JSON text until the top level value is complete
		switch (eventType) {
		case START_OBJECT:
		case START_ARRAY:
			jsonWriter.append(event);
			String name = null;
			if (hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME) {
				JSONToken nameToken = this.popToken();
				name = nameToken.propertyName();
			} 
			// Only the outermost container starts a data value; nested containers are only written
			// as text.
			if (!hasToken()) {
				hd.startDataValue(name, false);
			}
			this.pushToken(event);
			break;
		case END_ARRAY:
		case END_OBJECT:
			jsonWriter.append(event);
			if (hasToken()) {
				this.popToken();
			}
			break;
		case PROPERTY_NAME:
			jsonWriter.append(event);
			this.pushToken(event);
			break;
		default:
			jsonWriter.append(event);
			name = null;
			if (hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME) {
				JSONToken nameToken = this.popToken();
				name = nameToken.propertyName();
			} 
			if (!hasToken()) {
				// A JSON null is also started as non-null here, and its written text becomes the
				// body.
				hd.startDataValue(name, false);
			}
			break;
		}	
		if (!hasToken()) {
			try {
				// Flushing makes sure any output the writer still holds reaches jsonText before it
				// is read.
				jsonWriter.flush();
			} catch (IOException e) {
				// No recovery necessary
			}
			hd.bodyDataValue(jsonText.toString());
			hd.endDataValue();
			try {
				jsonWriter.close();
			} catch (IOException e) {
				// No recovery necessary
			}
			jsonText = new StringBuilder();
			jsonWriter = jsonProvider.jsonWriter(jsonText);
			setResult(hd.getDataValue());
			acceptance = Acceptance.PRODUCED;
		}
		return acceptance;
	}
	
}
