package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONObject;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.json.JSONProperty;
import oracle.dbtools.json.JSONValue;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Simple 1-level JSON of name-value mappings in a flat map;
 * no arrays, no property nesting.
 * 
 */
public class JSONToMap {

    /**
     * Expects a JSON object at the root; a non-object root makes the cast fail with
     * ClassCastException.
     */
    public static Map<String, String> read(InputStream content) throws IOException {

        // LinkedHashMap keeps the document's property order; a duplicate name keeps the last
        // value.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // Build a JSONObject DOM to traverse and assert structure,
        // though it would be easy to do this with a JSON state
        // machine
        Iterator<JSONToken> json = null;
        try {
            json = JSONParser.read(content);
            JSONObject root = JSONObject.class.cast(JSONBuilder.build(json));
            // We now have a JSON DOM. Assert structure and extract values.
            for (JSONProperty prop : root.properties()) {
                String name = prop.name().getLocalPart();
                JSONValue<?> value = prop.value();
                add(properties, name, value);
            }
        } finally {
            Closeables.close(json);
        }
        return properties;
    }

    private static void add(Map<String, String> properties, String name, JSONValue<?> value) {

        switch (value.type()) {

        case FALSE:
            properties.put(name, "false");
            break;

        case TRUE:
            properties.put(name, "true");
            break;

        case STRING:
            properties.put(name, (String) value.value());
            break;

        // Unlike JSONPayload, a JSON null is kept as a key mapped to null.
        case NULL:
            properties.put(name, null);
            break;

        case NUMBER:
            properties.put(name, value.value().toString());
            break;

        // Objects and arrays as values are rejected with a bad request.
        default:
            Reason reason = Reason.reason("json", new TranslatableMessage(ResourceTemplateMessages.class, "JSONToMap.0", "Nested properties or arrays not permitted"));
            throw WebException.badRequest(reason);
        }
    }
}
