package oracle.dbtools.json.marshal;

import java.util.Date;

import oracle.dbtools.common.util.Hex;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Writes a <code>DataValue</code> to a JSON writer: numbers, booleans and text as themselves,
 * dates as text, binary values as hex text and null as null.
 */
public class JSONDataValueMarshalHandler
{
  /**
   * @param writer the writer to write values to
   * @param sdoToGeoJSON whether spatial values are to be written as GeoJSON
   */
  public JSONDataValueMarshalHandler(JSONWriter writer, boolean sdoToGeoJSON)
  {
    this.writer = writer;
    this.sdoToGeoJSON = sdoToGeoJSON;
  }

  public void marshal(DataValue value)
  {
    // A null DataValue and a DataValue holding null both write a JSON null.
    Object typed = value == null ? null : value.getTypedValue();

    if (typed == null)
    {
      writer.nullValue();
    }
    else if (typed instanceof Number)
    {
      writer.value((Number) typed);
    }
    else if (typed instanceof Boolean)
    {
      writer.value((Boolean) typed);
    }
    else if (typed instanceof byte[])
    {
      // Binary values become hex text; for example two bytes give four hex digits.
      writer.value(Hex.encode((byte[]) typed));
    }
    else if (typed instanceof Date)
    {
      // Dates are turned into text by PrimitiveTypes, so their format follows that conversion.
      writer.value((String) PrimitiveTypes.valueOf((Date) typed, String.class));
    }
    else if (typed instanceof Readable)
    {
      // Readable values are passed through to the writer, which reads them as text, rather than
      // converted by toString().
      writer.value((Readable) typed);
    }
    else
    {
      // Any other type is written as its toString() text.
      writer.value(typed.toString());
    }
  }

  /** Spatial values are not among the values written here, so this setting changes nothing yet. */
  private final boolean sdoToGeoJSON;
  private final JSONWriter writer;
}
