package oracle.dbtools.json;

import javax.xml.namespace.QName;

/**
 * A named value of a JSON object.
 */
public class JSONProperty
{
  /**
   * Creates a property.
   *
   * @param name The property name
   * @param value The property value
   */
  public JSONProperty(QName name, JSONValue<?> value)
  {
    // Names are QNames, the same form in which JSONWriterImpl hands names to the formatter;
    // neither argument is checked for null.
    this.name   = name;
    this.value  = value;
  }

  /**
   * Returns the property name
   *
   * @return the name
   */
  public QName name()
  {
    return name;
  }

  /**
   * Returns the property value
   *
   * @return the value
   */
  public JSONValue<?> value()
  {
    return value;
  }

  private final QName         name;
  private final JSONValue<?>  value;
}
