/*
 * Turns a stream of JSON tokens into plain Java values: objects become lists of NamedValue, arrays
 * become ArrayLists, and scalars become Boolean, the token's number, String, Timestamp or null.
 * process handles one token at a time. It keeps containers that are still open on a private value
 * stack, and keeps open start and property-name tokens on the inherited token stack. rollup then
 * attaches each finished value to the container on top, wrapped in a NamedValue when a property
 * name is pending, or hands it to setResult when nothing encloses it. Each START pushes one
 * container and one token, and the matching END pops both.
 */
package oracle.dbtools.rest.requests.marshal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.NamedValue;

public class JSONDefaultUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler {

	/**
	 * Containers still being filled, newest first; the innermost open object or array is at the
	 * head.
	 */
	private final LinkedList<Object> valueStack;
	
	private JSONDefaultUnmarshalEventHandlerImpl(boolean allowFragment) {
		super(allowFragment);
		valueStack = new LinkedList<>();
	}
	
	private JSONDefaultUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider) {
		super(scopeProvider);
		valueStack = new LinkedList<>();
	}
	
	/**
	 * Start tokens leave the incoming acceptance unchanged because candidate stays null; an END
	 * with no open token also passes it through. Trace for {"a":1}: START_OBJECT pushes a list and
	 * the token, PROPERTY_NAME pushes "a", the value 1 is PRODUCED and rollup adds
	 * NamedValue("a",1) to the list (ACCEPTED), and END_OBJECT pops both stacks and yields
	 * PRODUCED with the list.
	 */
	protected Acceptance process(Acceptance acceptance, JSONToken event) throws BadRequestException {
		Object candidate = null;
		switch (event.type()) {
		case START_OBJECT:
			pushValue(new LinkedList<NamedValue>());
			pushToken(event);
			break;
		case END_OBJECT:
			if (hasToken()) {
				popToken(); // toss start object
				candidate = popValue();
				acceptance = Acceptance.PRODUCED;
			}
			break;
		case START_ARRAY:
			pushValue(new ArrayList<Object>());
			pushToken(event);
			break;
		case END_ARRAY:
			if (hasToken()) {
				popToken(); // toss start array
				candidate = popValue();
				acceptance = Acceptance.PRODUCED;
			}
			break;
		case PROPERTY_NAME:
			pushToken(event);
			break;
		default:
			candidate = extractValue(event);
			acceptance = Acceptance.PRODUCED;
			break;
		}
		
		// Every branch funnels through rollup, which only acts when this token finished a value.
		acceptance = rollup(acceptance, candidate);
		return acceptance;
	}

	/**
	 * Anything other than PRODUCED is returned untouched; a produced value goes to the enclosing
	 * container, turning the result into ACCEPTED, or becomes the handler result and stays
	 * PRODUCED.
	 */
	protected Acceptance rollup(final Acceptance acceptance, final Object candidate) {
		Acceptance result = acceptance;
		Object scratch = candidate;
		if (acceptance == Acceptance.PRODUCED) {
			if (hasToken()) {
				// A pending property name means the value belongs to an object, so the name is
				// consumed here and paired with it.
				if (peekToken().type() == JSONToken.Type.PROPERTY_NAME) {
					JSONToken name = popToken();
					scratch = new NamedValue(name.propertyName(), scratch);
					if (hasValue()) {
						((LinkedList<NamedValue>) peekValue()).add((NamedValue) scratch);
						result = Acceptance.ACCEPTED;
					} else {
						setResult(scratch);
					}
				} else {
					// The top token is a start token rather than a name, so the value is treated
					// as an element of the ArrayList on top of the value stack.
					if (hasValue()) {
						((ArrayList<Object>) peekValue()).add(scratch);
						result = Acceptance.ACCEPTED;
					} else {
						setResult(scratch);
					}
				}
			} else {
				// No enclosing token: this is the top-level value, e.g. a bare scalar payload.
				setResult(scratch);
			}
		} 
		return result;
	}
	
	/**
	 * Converts a scalar token; any other token type throws BadRequestException with message key
	 * JSONPayload.0 naming the type.
	 */
	protected Object extractValue(JSONToken token) throws BadRequestException {
		JSONToken.Type tokenType = token.type();
		Object value;
		switch (tokenType) {
		case BOOLEAN_VALUE:
			value = token.booleanValue();
			break;
		case NUMERIC_VALUE:
			value = token.numberValue();
			break;
		case STRING_VALUE:
			String text = token.stringValue();
			value = text;
			// Strings that Timestamps recognises become java.sql.Timestamp; all others stay
			// String.
			if (Timestamps.isTimestamp(text)) {
				value = new Timestamp(Timestamps.valueOf(text));
			}
			break;
		case NULL_VALUE:
			value = null;
			break;
		default:
			throw new BadRequestException(new Reason[] { Reason.reason("json", new TranslatableMessage(HttpMessages.class, "JSONPayload.0", "Expected a value but got: ", new Object[] { tokenType })) });
		}
		return value;
	}
		
	protected void pushValue(Object value) {
		valueStack.push(value);
	}
	
	protected Object peekValue() {
		return valueStack.peek();
	}
	
	protected Object popValue() {
		return valueStack.pop();
	}
	
	protected boolean hasValue() {
		return !valueStack.isEmpty();
	}
	
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * scopeProvider and allowFragment exclude each other: setting one resets the other, and build
	 * prefers a non-null scopeProvider, otherwise using allowFragment (false by default).
	 */
	public static class Builder implements JSONUnmarshalEventHandler.Builder {

		private boolean allowFragment;
		private JSONUnmarshalScopeProvider scopeProvider;
		
		Builder() {
			allowFragment = false;
			scopeProvider = null;
		}
		
		@Override
		public JSONUnmarshalEventHandler build() {
			JSONUnmarshalEventHandler result;
			if (scopeProvider != null) {
				result = new JSONDefaultUnmarshalEventHandlerImpl(scopeProvider);
			} else {
				result =  new JSONDefaultUnmarshalEventHandlerImpl(allowFragment);
			}
			return result;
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
		
	}
}
