package oracle.dbtools.rest.requests.marshal;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.marshal.JSONAbstractUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Shared base for request unmarshallers that turns unexpected tokens into 400 Bad Request errors.
 */
public abstract class JSONRequestUnmarshalEventHandler extends JSONAbstractUnmarshalEventHandler {

	protected JSONRequestUnmarshalEventHandler(JSONUnmarshalScopeProvider scopeProvider) {
		super(scopeProvider);
	}
	
	protected JSONRequestUnmarshalEventHandler(boolean fragmentsAllowed) {
		super(fragmentsAllowed);
	}
	
	protected JSONRequestUnmarshalEventHandler() {
		super();
	}

	/**
	 * Never returns normally: the message depends on the enclosing scope. With no scope the
	 * payload must be an object, inside an object a property is expected, and in any other scope a
	 * value.
	 */
	protected Acceptance reject(JSONToken event) throws BadRequestException {
		JSONToken.Type scopeType = this.getScopeTokenType();
		if (scopeType == null) {
			throw new BadRequestException(new Reason[] { Reason.reason("json", new TranslatableMessage(HttpMessages.class, "JSONPayload.2", "Expected an object but got: ", new Object[] { event.type() })) });
		}
		switch (scopeType) {
		case START_OBJECT:
			throw new BadRequestException(new Reason[] { Reason.reason("json", new TranslatableMessage(HttpMessages.class, "JSONPayload.1", "Expected a property but got: ", new Object[] { event.type() })) });
		case START_ARRAY:
		default:
			throw new BadRequestException(new Reason[] { Reason.reason("json", new TranslatableMessage(HttpMessages.class, "JSONPayload.3", "Expected an object, value or array but got: ", new Object[] { event.type() })) });
		}
	}
	
}
