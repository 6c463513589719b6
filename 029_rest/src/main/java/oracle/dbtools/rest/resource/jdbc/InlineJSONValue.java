/*
 * Embeds a column value as raw JSON rather than as a quoted string. Text or Reader values are
 * parsed and copied token by token into the writer. Any other type is marked unsupported and
 * written as JSON null. If parsing fails, an error object naming the property is written in place
 * of the value.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

public class InlineJSONValue {

    InlineJSONValue(String name, Object value) {
        this.name = name;
        final DataType dataType = DataType.datatype(value);
        // Only null, text and Reader values are kept. For example, an Integer becomes UNSUPPORTED,
        // so isSupportedValue returns false; null stays supported and writes null.
        if (dataType == DataType.NULL || dataType == DataType.TEXT || dataType == DataType.READER) {
            this.dataType = dataType;
        } else {
            this.dataType = DataType.UNSUPPORTED;
        }
        this.value = value;
    }
    
    public void write(JSONWriter json) {
        // The default branch covers both NULL and UNSUPPORTED.
        switch (dataType) {
            case TEXT: {
                writeText(json, (CharSequence) value);
                break;
            }
            case READER: {
                writeStream(json, (Reader) value);
                break;
            }
            default: {
              json.nullValue();
            }
        }
    }

    boolean isSupportedValue() {
        return DataType.UNSUPPORTED != dataType;
    }

    /**
     * Tokens are appended as they are read. If parsing fails after some tokens were copied, the
     * error object follows those tokens. Input that yields no tokens produces null.
     */
    private void writeStream(JSONWriter writer, JSONReader reader) {
        boolean wroteSomething = false;
        try {
            while (reader.hasNext()) {
                JSONToken token = reader.next();
                writer.append(token);
                wroteSomething = true;
            }
        } catch (IllegalStateException e) {
            writer.startObject();
            writer.property("error", "inline_json_parse_error");
            writer.property("error_property_name", name);
            writer.property("error_message", e.getMessage());
            writer.endObject();
            wroteSomething = true;
        }
        if (!wroteSomething) {
            writer.nullValue();
        }
    }

    private void writeStream(JSONWriter writer, Reader reader) {
        JSONReader stream = STREAMS.jsonReader(reader);
        writeStream(writer, stream);
    }

    private void writeText(JSONWriter writer, CharSequence value) {
        JSONReader stream = STREAMS.jsonReader(value);
        writeStream(writer, stream);
    }

    /**
     * A single stream factory is shared by all instances.
     */
    private static final JSONStreams STREAMS = new JSONStreamsProvider();

    private final DataType dataType;
    private final String name;
    private final Object value;
}
