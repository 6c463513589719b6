package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads a JSON object of settings; scalar values are taken as text, other values as their JSON
 * text, and null values are left out.
 */
public class JSONConfigurationDeserializer extends JsonDeserializer<JSONConfiguration> {

	@Override
	public JSONConfiguration deserialize(final JsonParser parser, final DeserializationContext context)
			throws IOException {
		// A value that is not an object has no fields, so it gives an empty configuration.
		final JsonNode node = parser.readValueAsTree();
		// LinkedHashMap keeps the settings in document order.
		final Map<String, String> settings = new LinkedHashMap<>();
		for (final Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext();) {
			final Map.Entry<String, JsonNode> field = fields.next();
			final JsonNode value = field.getValue();
			if (!value.isNull())
				settings.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
		}
		return new JSONConfiguration(settings);
	}
}
