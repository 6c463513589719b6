package oracle.dbtools.json;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

/**
 * A JSON array node.
 */
public class JSONArray extends JSONNode
{
  //~ Constructors -----------------------------------------------------------

  /**
   * Convenience constructor.
   *
   * @param values The JSON values of the array
   */
  public JSONArray(Iterable<JSONValue<?>> values)
  {
    super(Type.ARRAY);
    // Field initializers run before this body, so the list already exists here when it is filled
    // from the given values.
    Iterables.add(this.values, values);
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Returns the values for this JSONArray
   *
   * @return the values
   */
  public Iterable<JSONValue<?>> values()
  {
    // Returns the backing list itself, typed only as Iterable.
    return values;
  }

  //~ Instance Fields --------------------------------------------------------

  private final List<JSONValue<?>> values = new ArrayList<JSONValue<?>>();
}
