package oracle.dbtools.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A JSON object node.
 */
public class JSONObject extends JSONNode implements Iterable<JSONProperty>
{
  //~ Constructors -----------------------------------------------------------

  /***************************************
   * Creates a new empty instance of {@link JSONObject}. Properties can be
   * added by {@link #add(QName, JSONValue)}. Retrieval of the properties can
   * be done using the Iterable<JSONProperty>, retrieval of the an individual
   * property using {@link #property(QName)}.
   */
  public JSONObject()
  {
    // Properties are kept in insertion order.
    super(Type.OBJECT);
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Returns a property iterator.
   *
   * @return the iterator
   */
  @Override public Iterator<JSONProperty> iterator()
  {
    return properties().iterator();
  }

  /**
   * Returns all JSONProperties for this object.
   *
   * @return the properties
   */
  public Collection<JSONProperty> properties()
  {
    // Live view in insertion order; changes to the object show in it.
    return properties.values();
  }

  /***************************************
   * Return the property for the given name.
   *
   * @param  name The property name
   *
   * @return The property
   */
  public JSONProperty property(QName name)
  {
    // Returns null when no property has that name.
    return properties.get(name);
  }

  /**
   * Returns a JSON string representing this JSONObject object
   *
   * @return the JSON text
   */
  @Override public String toString()
  {
    // Always renders with the default options.
    return JSONBuilder.render(this);
  }


  /***************************************
   * Adds a property to the object.
   *
   * @param name The name of the new property
   * @param value The value of the new property
   */
  public void add(QName name, JSONValue<?> value)
  {
    // QName equality ignores the prefix, so names that differ only by prefix replace each other,
    // though the formatter writes the prefix. A replaced property keeps its original position.
    properties.put(name, new JSONProperty(name, value));
  }

  //~ Instance Fields --------------------------------------------------------

  private final Map<QName, JSONProperty> properties =
    new LinkedHashMap<QName, JSONProperty>();
}
