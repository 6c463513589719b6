/*
 * Wraps a list of values as a JSON array node; size, emptiness and iteration read that list
 * directly, while rendering and modification go back to the provider that made the array.
 */
package oracle.dbtools.json.objects;

import java.util.List;

import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;

class JSONArrayImpl implements JSONArray
{
  private final transient JSONObjectsProvider json;
  /**
   * Holds the caller's list itself, not a copy, so values() hands out that same list.
   */
  private final List<Object> values;

  JSONArrayImpl(JSONObjectsProvider json, List<Object> values)
  {
    this.json = json;
    this.values = values;
  }

  @Override
  public Iterable<Object> values()
  {
    return this.values;
  }

  @Override
  public boolean isEmpty()
  {
    return this.values.isEmpty();
  }

  /**
   * Returns a new builder seeded with this array's values.
   */
  @Override
  public JSONArray.Builder modify()
  {
    return new JSONArrayBuilder(this.json).addAll(this);
  }

  @Override
  public int size()
  {
    return this.values.size();
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    // The provider writes the array as JSON into the builder, so toString yields the provider's
    // JSON text.
    this.json.write(builder, this);

    return builder.toString();
  }

  @Override
  public JSONNode.Type type()
  {
    return JSONNode.Type.ARRAY;
  }
}
