/*
 * Writes plain Java values as JSON: text, numbers, booleans, timestamps, row ids, character
 * streams and nested result sets. DataType.datatype picks the branch. A result set becomes a JSON
 * array of row objects written through the inherited writeItem. Only text, number, boolean and
 * timestamp values can serve as hyperlink text, and they are rendered the same way as in the JSON
 * output.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.DataType;

public class JSONDefaultWriter
    extends JSONAbstractWriterPlugin
    implements JSONItemWriterPlugin {
  public JSONDefaultWriter(Context context) {
    super(context);
  }

  @Override
  public boolean isSupportedValue(Object value) {
    return DataType.datatype(value) != DataType.UNSUPPORTED;
  }

  @Override
  public void writeValue(Object value) throws SQLException {
    DataType type = DataType.datatype(value);
    JSONWriter json = getContext().getJSONWriter();
    switch (type) {
      case TEXT:
        json.value((CharSequence) value);
        break;
      case NUMBER:
        json.value((Number) value);
        break;
      case BOOLEAN:
        json.value((Boolean) value);
        break;
      case TIMESTAMP:
        json.value(Timestamps.toString((Timestamp) value));
        break;
      case ROWID:
        json.value(((RowId) value).toString());
        break;
      case READER:
        // Try-with-resources closes the reader after it is streamed. Because the IOException is
        // caught here, a failed read or close reaches no caller, and the value written so far
        // stays in the output.
        try (Reader reader = (Reader) value) {
          json.value(reader);
        }
        catch (IOException ex) {
          /* failures reading or closing the reader are ignored */
        }
        break;
      case RESULT_SET:
        // The result set is closed once its rows are written, even when writing throws; the
        // SQLException still propagates to the caller.
        try (ResultSet rs = (ResultSet) value) {
          write(rs);
        }
        break;
      default:
        // UNSUPPORTED, and any type without a case above, is written as JSON null.
        json.nullValue();
    }
  }

  private void write(ResultSet rs) throws SQLException {
    JSONWriter json = getContext().getJSONWriter();
    json.startArray();
    // Each row is converted to a map by the dependencies' resultSets helper and written as one
    // array element. A result set with no rows yields an empty array.
    while (rs.next()) {
      Map<String, Object> row = getContext().getDependencies().resultSets.columns(rs);
      writeItem(row);
    }
    json.endArray();
  }

  @Override
  public boolean isSupportedHyperlinkValue(Object value) {
    // The accepted types here must match the cases in getStringValue; otherwise an accepted value
    // would produce null hyperlink text.
    DataType type = DataType.datatype(value);
    switch (type) {
      case TEXT:
      case NUMBER:
      case BOOLEAN:
      case TIMESTAMP:
        return true;
      default:
        return false;
    }
  }

  @Override
  public String getHyperlinkValue(Object value) {
    return getStringValue(value);
  }

  private String getStringValue(Object value) {
    DataType type = DataType.datatype(value);
    String text = null;
    switch (type) {
      case TEXT:
      case NUMBER:
      case BOOLEAN:
        text = value.toString();
        break;
      case TIMESTAMP:
        // Uses the same Timestamps.toString form as writeValue, so hyperlink text matches the
        // written JSON value.
        text = Timestamps.toString((Timestamp) value);
        break;
      default:
        text = null;
    }
    return text;
  }
}
