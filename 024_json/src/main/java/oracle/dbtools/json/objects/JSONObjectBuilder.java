/*
 * Gathers named properties for a JSON object in a LinkedHashMap, so property order follows first
 * insertion and a repeated name replaces its value in its original position. add(JSONObject)
 * copies every property of an existing object, which is how JSONObjectImpl.modify seeds a new
 * builder, and remove deletes a name. The Object overload sends null to addNull, accepts only
 * values that the provider's isValidType approves, and throws IllegalArgumentException for the
 * rest. build hands the builder's own map to JSONObjectImpl.
 */
package oracle.dbtools.json.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;

class JSONObjectBuilder implements JSONObject.Builder
{
  JSONObjectBuilder(JSONObjectsProvider json)
  {
    this.json = json;
  }
  
  @Override
  public JSONObjectBuilder add(JSONObject existing)
  {
    for(String propertyName : existing.propertyNames())
      _add(propertyName, existing.get(propertyName));
    
    return this;
  }

  @Override
  public JSONObjectBuilder add(String propertyName, Boolean value)
  {
    return _add(propertyName, value);
  }

  @Override
  public JSONObjectBuilder add(String propertyName, CharSequence value)
  {
    return _add(propertyName, value);
  }

  @Override
  public JSONObjectBuilder add(String propertyName, JSONNode value)
  {
    return _add(propertyName, value);
  }

  @Override
  public JSONObjectBuilder add(String propertyName, Number value)
  {
    return _add(propertyName, value);
  }

  @Override
  public JSONObjectBuilder add(String propertyName, Object value)
  {
    if(value == null)
      return addNull(propertyName);
    
    if(this.json.isValidType(value))
      return _add(propertyName, value);
    
    throw new IllegalArgumentException();
  }

  @Override
  public JSONObjectBuilder addNull(String propertyName)
  {
    return _add(propertyName, null);
  }

  @Override
  public JSONObject build()
  {
    return new JSONObjectImpl(this.json, this.properties);
  }

  @Override
  public JSONObjectBuilder remove(String propertyName)
  {
    this.properties.remove(propertyName);
    
    return this;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("JSONObjectBuilder [properties=");
    builder.append(this.properties);
    builder.append("]");
    return builder.toString();
  }

  private final JSONObjectsProvider json;
  
  private JSONObjectBuilder _add(String propertyName, Object value)
  {
    // put keeps a key's first position: adding a, then b, then a again gives the order a, b, with
    // a holding its new value.
    this.properties.put(propertyName, value);
    return this;
  }
  
  private final Map<String,Object> properties = new LinkedHashMap<>();
  
}
