/*
 * Collects values in insertion order for a JSON array and wraps them in a JSONArrayImpl that
 * shares the provider. The typed add overloads append directly. The Object overload sends null to
 * addNull, accepts only types that the provider's isValidType approves, and throws
 * IllegalArgumentException for anything else. Every adding method returns this builder, so calls
 * can be chained.
 */
package oracle.dbtools.json.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;

class JSONArrayBuilder implements JSONArray.Builder
{
  JSONArrayBuilder(JSONObjectsProvider json)
  {
    this.json = json;
  }
  
  @Override
  public JSONArrayBuilder add(Boolean value)
  {
    return _add(value);
  }

  @Override
  public JSONArrayBuilder add(CharSequence value)
  {
    return _add(value);
  }

  @Override
  public JSONArrayBuilder add(JSONNode value)
  {
    return _add(value);
  }

  @Override
  public JSONArrayBuilder add(Number value)
  {
    return _add(value);
  }

  @Override
  public JSONArrayBuilder add(Object value)
    throws IllegalArgumentException
  {
    if(value == null)
      return addNull();
    
    if(this.json.isValidType(value))
      return _add(value);
    
    throw new IllegalArgumentException();
  }

  @Override
  public JSONArrayBuilder addAll(JSONArray existing)
  {
    // Values from the existing array are appended without the type check, so nulls and nested
    // nodes are copied as they are.
    for(Object value : existing.values())
      _add(value);
    
    return this;
  }

  @Override
  public JSONArrayBuilder addNull()
  {
    return _add(null);
  }

  @Override
  public JSONArray build()
  {
    // The array gets an unmodifiable view of this builder's list, not a copy.
    return new JSONArrayImpl(this.json, Collections.unmodifiableList(this.values));
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("JSONArrayBuilder [values=");
    builder.append(this.values);
    builder.append("]");
    return builder.toString();
  }

  private JSONArrayBuilder _add(Object value)
  {
    this.values.add(value);
    return this;
  }

  private final List<Object> values = new ArrayList<Object>();
  private final transient JSONObjectsProvider json;
}
