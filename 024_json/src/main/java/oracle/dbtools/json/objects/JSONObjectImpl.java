/*
 * A JSON object backed by a property map that it does not change itself; lookups, names, size and
 * emptiness all read that map directly. modify returns a new builder pre-filled with these
 * properties, and toString serializes the object through the provider's write methods.
 */
package oracle.dbtools.json.objects;

import java.util.Map;

import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;

class JSONObjectImpl implements JSONObject
{
  private final transient JSONObjectsProvider json;
  private final Map<String,Object> properties;
  
  JSONObjectImpl(JSONObjectsProvider json, Map<String,Object> properties)
  {
    this.json = json;
    this.properties = properties;
  }

  @Override
  public Object get(String propertyName)
  {
    return this.properties.get(propertyName);
  }
  
  public boolean isEmpty()
  {
    return this.properties.isEmpty();
  }

  public JSONObject.Builder modify()
  {
    JSONObject.Builder builder = new JSONObjectBuilder(this.json);
    
    builder.add(this);
    
    return builder;
  }

  @Override
  public Iterable<String> propertyNames()
  {
    return this.properties.keySet();
  }
  
  public int size()
  {
    return this.properties.size();
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    
    // The output is the JSON text of this object, not a debug form.
    this.json.write(builder, this);
    
    return builder.toString();
  }

  @Override
  public JSONNode.Type type()
  {
    return JSONNode.Type.OBJECT;
  }

}
