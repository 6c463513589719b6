/*
 * Writes rows in the legacy JSON shape. Each row becomes an object in which columns named with a
 * leading $ turn into link objects of the form rel: {"$ref": absolute uri], and other columns are
 * written according to their DataType. A ResultSet row is first turned into a map by
 * LegacyResultSets, which skips the ignored columns. Nested ResultSet values become arrays of such
 * objects. Callers also use writeLinks to add pagination links to an enclosing object.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;

class LegacyJSONWriter {

    private final JSONWriter json;
    private final Log log;
    private final LegacyResultSets resultSets;
    private final UriRequest uri;

    public LegacyJSONWriter(Log log, JSONWriter json, UriRequest uri, LegacyResultSets resultSets) {
        this.log = log;
        this.json = json;
        this.uri = uri;
        this.resultSets = resultSets;
    }

    void writeItem(Map<String, Object> item, String self) throws SQLException {
        json.startObject();
        if (self != null) {
            // write links to start
            writeLinks("self", self); //$NON-NLS-1$
        }
        for (Map.Entry<String, Object> column : item.entrySet()) {
            String name = column.getKey();
            Object value = column.getValue();
            DataType type = DataType.datatype(value);
            String rel = isHyperlink(name);
            if (rel != null) {
                String relPath = null;
                switch (type) {
                case NUMBER:
                case BOOLEAN:
                case TEXT:
                    relPath = value.toString();
                    break;
                case TIMESTAMP:
                    relPath = Timestamps.toString((Timestamp) value);
                    break;
                // Other types, including null, produce no link, and the column is dropped.
                default:
                    log.fine("Can't convert column of type: " + type + " to a hyperlink named: " + rel);
                }
                if (relPath != null) {
                    // Relative values are resolved against the request. For example, column $edit
                    // holding 42 gives relPath 42 and a property edit whose $ref is the resolved
                    // URI.
                    String absUri = uri.resolveLocation(relPath);
                    writeLinks(rel, absUri);
                }
            } else if (DataType.UNSUPPORTED == type) {
                log.fine("Ignoring column: " + name + " of unsupported type: " + value.getClass().getName());
            } else {
                writeValue(name, value);
            }
        }
        json.endObject();
    }

    void writeItem(ResultSet rs, Set<String> ignored, String self) throws SQLException {
        Map<String, Object> item = resultSets.columns(rs, ignored);
        writeItem(item, self);
    }

    /**
     * Takes alternating rel and href arguments; a pair with a null rel or a null href is skipped,
     * which is how absent pagination links are left out.
     */
    void writeLinks(String... linkPairs) {
        for (int i = 0; i < linkPairs.length; i += 1) {
            String rel = linkPairs[i];
            if ("self".equals(rel)) { //$NON-NLS-1$
                // self links are written under the uri property
                rel = "uri"; //$NON-NLS-1$
            }
            // Steps to the href of the pair; the loop increment then moves on to the next rel.
            i += 1;
            String href = linkPairs[i];
            if (rel != null && href != null) {
                json.propertyName(rel);
                json.startObject();
                json.property("$ref", href); //$NON-NLS-1$
                json.endObject();
            }
        }
    }

    private String isHyperlink(String name) {
        // Any name beginning with $.id is excluded, so such columns are written as ordinary values
        // under their full name.
        if (name != null && name.startsWith("$") && !name.startsWith("$.id")) { //$NON-NLS-1$//$NON-NLS-2$
            return name.substring(1);
        }

        return null;
    }

    /**
     * Nested rows are written with no self link and with no ignored columns.
     */
    private void writeNestedItems(ResultSet rs) throws SQLException {
        json.startArray();
        while (rs.next()) {
            Map<String, Object> row = resultSets.columns(rs);
            writeItem(row, null);
        }
        json.endArray();
    }

    private void writeValue(String name, Object value) throws SQLException {
        DataType type = DataType.datatype(value);
        json.propertyName(name);
        switch (type) {
        case NUMBER:
            json.value((Number) value);
            break;
        case BOOLEAN:
            json.value((Boolean) value);
            break;
        case TEXT:
            json.value((CharSequence) value);
            break;
        case TIMESTAMP:
            json.value(Timestamps.toString((Timestamp) value));
            break;
        case NULL:
            json.nullValue();
            break;
        case READER:
            // CLOBs rely on the reader/writer interfaces
            try (Reader r = (Reader) value) {
                json.value(r);
            } catch (IOException e) {
                throw new SQLException(e);
            }
            break;
        case RESULT_SET:
            // The nested cursor is closed after all its rows are written.
            try (ResultSet nested = (ResultSet) value) {
                writeNestedItems(nested);
            }
            break;
        // Unsupported values are written as null here; writeItem drops them before they reach this
        // method.
        case UNSUPPORTED:
        default:
            json.nullValue();
        }
    }
}
