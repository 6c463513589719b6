/*
 * Writes InlineJSONValue objects by letting each value write itself to the context's shared JSON
 * writer. It never supplies hyperlink text.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.InlineJSONValue;

public class InlineJSONWriter
    extends JSONAbstractWriterPlugin
    implements JSONItemWriterPlugin {
  public InlineJSONWriter(Context context) {
    super(context);
  }

  @Override
  public boolean isSupportedValue(Object value) {
    if (value instanceof InlineJSONValue) {
      return true;
    }
    return false;
  }

  @Override
  public void writeValue(Object value) throws SQLException {
    JSONWriter json = getContext().getJSONWriter();
    // The cast relies on the caller having checked isSupportedValue first; any other type fails
    // here with ClassCastException.
    InlineJSONValue inlineJSON = (InlineJSONValue) value;
    inlineJSON.write(json);
  }

  @Override
  @SuppressWarnings("unused")
  public boolean isSupportedHyperlinkValue(Object value) {
    // Returning false keeps inline JSON out of hyperlink building. JSONTopLevelWriter only calls
    // getHyperlinkValue after this check succeeds.
    return false;
  }

  @Override
  @SuppressWarnings("unused")
  public String getHyperlinkValue(Object value) {
    return null;
  }
}
