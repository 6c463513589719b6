/*
 * Carries the metadata of one column or argument as raw strings: data type, type name, precision,
 * length, scale, nullability and column name, built either from a property map or from a
 * result-set row.
 */
package oracle.dbtools.apex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class Argument
{
  private String _nullable;
  private String _scale;
  private String _length;
  private String _precision;
  private String _typeName;
  private String _dataType;
  private String _col;

  /**
   * Reads the same upper-case keys as the ResultSet constructor; a key absent from the map leaves
   * its field null.
   */
  public Argument(Map<String, String> props)
  {
    _dataType = props.get("DATA_TYPE");
    _typeName = props.get("TYPE_NAME");
    _precision = props.get("PRECISION");
    _length = props.get("LENGTH");
    _scale = props.get("SCALE");
    _nullable = props.get("NULLABLE");
    _col = props.get("COLUMN_NAME");
  }

  /**
   * Reads only the row the cursor currently points at, so the caller must have positioned it
   * first; a column label missing from the result raises SQLException.
   */
  public Argument(ResultSet rs) throws SQLException
  {
    _dataType = rs.getString("DATA_TYPE");
    _typeName = rs.getString("TYPE_NAME");
    _precision = rs.getString("PRECISION");
    _length = rs.getString("LENGTH");
    _scale = rs.getString("SCALE");
    _nullable = rs.getString("NULLABLE");
    _col = rs.getString("COLUMN_NAME");
  }

  public String getScale()
  {
    return _scale;
  }

  public String getLength()
  {
    return _length;
  }

  public String getPrecision()
  {
    return _precision;
  }

  public String getTypeName()
  {
    return _typeName;
  }

  public String getDataType()
  {
    return _dataType;
  }

  public String getNullable()
  {
    return _nullable;
  }

  public String getCol()
  {
    return _col;
  }
  
}
