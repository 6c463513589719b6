/*
 * Writes DataValue objects as JSON. Cursor-typed values go back to the item writer's writeValue,
 * and every other supported value is marshalled by a handler bound to the context's JSON writer.
 * It offers no hyperlink text.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.json.JSONSettings;
import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.datatypes.util.StringValue;

public class JSONDataValueWriter
    extends JSONAbstractWriterPlugin
    implements JSONItemWriterPlugin {
  private final JSONDataValueMarshalHandler dvMarshal;

  public JSONDataValueWriter(Context context) {
    super(context);
    // The marshal handler is built once per writer and shares the context's JSON writer. The
    // configuration decides whether legacy SDO geometry output is used.
    dvMarshal = new JSONDataValueMarshalHandler(context.getJSONWriter(), JSONSettings.legacySdoGeometryGen(context.getDependencies().conf));
  }

  @Override
  public boolean isSupportedValue(Object value) {
    return value instanceof DataValue && ((DataValue) value).isSupported();
  }

  @Override
  public void writeValue(Object value) throws SQLException {
    writeValue((DataValue) value);
  }

  private void writeValue(DataValue value) throws SQLException {
    // The null check only guards the CURSOR test, so a null value still reaches the marshal
    // handler. A cursor's typed value is handed to the item writer rather than marshalled, so its
    // contents are written by whatever that writer chooses.
    if (value != null && value.getDataType() instanceof CURSOR) {
      getContext().getItemWriter().writeValue(value.getTypedValue());
    }
    else {
      dvMarshal.marshal(value);
    }
  }

  @Override
  @SuppressWarnings("unused")
  public boolean isSupportedHyperlinkValue(Object value) {
    return false;
  }

  @SuppressWarnings("unused")
  @Override
  public String getHyperlinkValue(Object value) {
    return null;
  }

  @SuppressWarnings("unused")
  private String getStringValue(Object value) {
    if (value instanceof DataValue && ((DataValue) value).isSupported()) {
      StringValue sv = ((DataValue) value).getStringValue();
      if (!sv.isNull()) {
        return sv.toString();
      }
    }
    return null;
  }
}
