/*
 * Reads a request body as one flat JSON object and turns its top-level scalar members into
 * name/value pairs, in document order. isJson checks the request's content type against the JSON
 * media types. toFields opens the body, wraps it in a reader and pulls parser tokens through a
 * small state machine: START_OBJECT first, then alternating property names and values until
 * END_OBJECT. Structural errors and parser IllegalStateExceptions become bad-request errors. I/O
 * failures become internal errors.
 */
package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * Converts JSON payloads to field-value pairs.
 */
public abstract class JSONPayload {

    /**
     * Determine if the request entity includes
     * JSON content.
     * 
     * @param request
     *            an incoming request.
     * @return <b>true</b> if the request contains JSON content
     */
    public static boolean isJson(RequestEntity request) {
        ContentType requestContentType = request.contentType();
        // Returns true only when the request's content type matches one of the types listed in
        // ContentTypes.JSON_TYPES.
        return ContentType.matches(ContentTypes.JSON_TYPES, requestContentType);
    }

    /**
     * Extract JSON content from the request body.
     * 
     * @param request
     *            the request.
     * @return a list of field-value pairs
     */
    public static List<Pair<String, Object>> toFields(RequestEntity request) {

        // A list rather than a map, so duplicate names are kept as separate pairs in the order
        // they appear.
        List<Pair<String, Object>> fields = new ArrayList<Pair<String, Object>>();
        // The body, reader and parser are declared outside the try so the finally block can close
        // whichever of them was opened.
        InputStream body = null;
        Reader r = null;
        Iterator<JSONToken> json = null;

        try {
            body = request.body();
            r = Text.reader(body);
            json = JSONParser.read(r);

            // If the parser yields no tokens at all, no error is raised and an empty list is
            // returned.
            if (json.hasNext()) {

                // Parser is based on a tokenized stream (SAX or PULL model)
                // We'll extract fields using a simple state machine,
                // of START_OBJECT, PROPERTY_NAME and simple values.
                // There is no nesting or structure of these fields.

                boolean finished = false;

                JSONToken event = json.next();
                // The top-level value must be an object. For example, a body of [1,2] is rejected
                // with a bad request.
                if (event.type() != JSONToken.Type.START_OBJECT) {
                    Reason reason = Reason.reason("json", new TranslatableMessage(ResourceTemplateMessages.class, "JSONPayload.2", "Expected an object but got: ", event.type()));
                    throw WebException.badRequest(reason);
                }

                while (!finished) {

                    // If tokens run out before END_OBJECT, the loop stops and the pairs collected
                    // so far are returned without an error.
                    if (!json.hasNext()) {
                        break;
                    }

                    event = json.next();
                    // Setting finished and continuing ends the loop at the next while test.
                    if (event.type() == JSONToken.Type.END_OBJECT) {
                        finished = true;
                        continue;
                    }

                    if (event.type() != JSONToken.Type.PROPERTY_NAME) {
                        Reason reason = Reason.reason("json", new TranslatableMessage(ResourceTemplateMessages.class, "JSONPayload.1", "Expected a property but got: ", event.type()));
                        throw WebException.badRequest(reason);
                    }

                    String name = event.propertyName();
                    // The token after a property name is taken as that property's value.
                    event = json.next();

                    switch (event.type()) {

                    // Null members are dropped, so {"a":null,"b":1} yields only the pair b=1.
                    case NULL_VALUE:
                        continue;

                    case BOOLEAN_VALUE:
                        fields.add(Pair.pair(name, event.booleanValue()));
                        continue;

                    case NUMERIC_VALUE:
                        fields.add(Pair.pair(name, event.numberValue()));
                        continue;

                    case STRING_VALUE:
                        Object value;
                        String text = event.stringValue();
                        value = text;
                        // Strings that Timestamps recognises become java.sql.Timestamp values. All
                        // other strings are kept as String.
                        if (Timestamps.isTimestamp(text)) {
                            // Use java Timestamp, JDBC drivers can do the rest 
                            value = new Timestamp(Timestamps.valueOf(text));
                        }
                        fields.add(Pair.pair(name, value));
                        continue;

                    // Any other token, such as the start of a nested object or array, is rejected,
                    // so {"a":{"b":1}} gives a bad request.
                    default:
                        Reason reason = Reason.reason("json", new TranslatableMessage(ResourceTemplateMessages.class, "JSONPayload.0", "Expected a value but got: ", event.type()));
                                throw WebException.badRequest(reason);
                    }
                }
            }
        } catch (IOException e) {
            // A failure reading the body is reported as a server error, not a client error.
            throw WebException.internalError(e);
        } catch (IllegalStateException e) {
            // Parser state errors are reported as a bad request that carries the exception's own
            // message.
            throw WebException.badRequest(Reason.reason("json", new TranslatableMessage(e.getMessage())));
        } finally {
            // Closes the token iterator, reader and body in reverse order of opening, whether
            // parsing succeeded or threw.
            Closeables.close(json, r, body);
        }

        return fields;
    }
}
