/*
 * Creates array and object builders, parses token streams into JSONArray and JSONObject trees, and
 * writes those trees or general object graphs back out as JSON. Reading turns text, bytes or a
 * Reader into a token iterator through the streams provider, and parseObject and parseArray then
 * call each other recursively to build nested nodes. Writing adapts each value through the
 * object-graph service and dispatches on its runtime type, recursing for containers and handing
 * DataValue instances to a marshal handler. The builders call back into isValidType, and built
 * objects use write for their toString.
 */
package oracle.dbtools.json.objects;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Date;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.objects.IterableContainer;
import oracle.dbtools.objects.MapContainer;
import oracle.dbtools.objects.ObjectGraphs;
import oracle.dbtools.objects.impl.ObjectGraphsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.raptor.datatypes.DataValue;

@Provides
public class JSONObjectsProvider implements JSONObjects
{
  public JSONObjectsProvider()
  {
    // The no-argument form uses the shared static defaults and leaves GeoJSON output for SDO
    // geometry off.
    this(STREAMS, OBJECTS, false);
  }
  
  /**
   * This is the injected form; the boolean comes from a named setting and is only passed on to
   * DataValue marshalling.
   */
  @Inject
  JSONObjectsProvider(JSONStreams streams, ObjectGraphs objects, @Named("json.sdo.geometry.output.geojson")boolean sdoToGeoJSON)
  {
    this.streams = streams;
    this.objects = objects;
    this.sdoToGeoJSON = sdoToGeoJSON;
  }
  
  public JSONArray.Builder array()
  {
    return new JSONArrayBuilder(this);
  }
  
  public JSONObject.Builder object()
  {
    return new JSONObjectBuilder(this);
  }
  
  public JSONNode read(CharSequence text)
  {
    JSONReader reader = this.streams.jsonReader(text);
    
    return this.read(reader);
  }
  
  public JSONNode read(InputStream stream)
    throws JSONIOException
  {
    JSONReader reader = this.streams.jsonReader(stream);
    
    return this.read(reader);
  }
  
  public JSONNode read(Iterator<JSONToken> json)
  {
    JSONNode node = null;
    
    // An empty token stream returns null rather than throwing, and the first token must open an
    // object or an array, so a document holding a bare scalar is rejected.
    if(json.hasNext())
    {
      JSONToken event = json.next();
      
      if(JSONToken.Type.START_OBJECT == event.type())
        node = parseObject(json);
      else if(JSONToken.Type.START_ARRAY == event.type())
        node = parseArray(json);
      else
        throw this.error(event.toString(), "{", "[");
    }
    
    return node;
  }
  
  public JSONNode read(Reader stream)
    throws JSONIOException
  {
    JSONReader reader = this.streams.jsonReader(stream);
    
    return this.read(reader);
  }

  public void write(Appendable stream, JSONNode node)
    throws JSONIOException
  {
    JSONWriter writer = this.streams.jsonWriter(stream);
    
    this.write(writer, node);
  }

  public void write(Appendable stream, Object objectGraph)
		  throws JSONIOException
  {
    JSONWriter writer = this.streams.jsonWriter(stream);
    
    this.write(writer, objectGraph);
  }
  
  public void write(JSONWriter writer, JSONNode node)
  {
    // Only ARRAY and OBJECT nodes are written; any other node type falls to the empty default and
    // writes nothing.
    switch(node.type())
    {
    case ARRAY:
      this.write(writer, (JSONArray)node);
      break;
    case OBJECT:
      this.write(writer, (JSONObject)node);
      break;
    default:
    }
  }
  
  public void write(JSONWriter writer, Object value)
  {
    // Adapting first lets the object-graph service turn arbitrary values into forms handled below;
    // null and JSONNode values skip the adaptation.
    value = this.adapt(value);
    
    // The tests run in sequence and the first match wins; a value matching none of them raises
    // IllegalArgumentException carrying its class name.
    if(value == null)
    {
      writer.nullValue();
    }
    else if(value instanceof CharSequence)
    {
      writer.value((CharSequence)value);
    }
    else if(value instanceof Number)
    {
      writer.value((Number)value);
    }
    else if(value instanceof Boolean)
    {
      writer.value((Boolean)value);
    }
    else if(value instanceof Date)
    {
      // Dates are written as JSON strings using PrimitiveTypes' conversion to String.
      String text = (String)PrimitiveTypes.valueOf((Date)value, String.class);
      writer.value(text);
    }
    else if(value instanceof DataValue)
    {
      this.write(writer, (DataValue)value);
    }
    else if(value instanceof JSONObject)
    {
      this.write(writer, (JSONObject)value);
    }
    else if(value instanceof JSONArray)
    {
      this.write(writer, (JSONArray)value);
    }
    else if(value instanceof MapContainer<?>)
    {
      this.write(writer, (MapContainer<?>)value);
    }
    else if(value instanceof IterableContainer<?>)
    {
      this.write(writer, (IterableContainer<?>)value);
    }
    else
    {
      throw new IllegalArgumentException(value.getClass().getName());
    }
  }
  
  public void write(OutputStream stream, JSONNode node)
		  throws JSONIOException
  {
	  JSONWriter writer = this.streams.jsonWriter(stream);

	  this.write(writer, node);
  }
  
  public void write(OutputStream stream, Object objectGraph)
		  throws JSONIOException
  {
    JSONWriter writer = this.streams.jsonWriter(stream);
    
    this.write(writer, objectGraph);
  }
  
  /**
   * For JSON, the valid types are: string, number, boolean, JSON, or any
   * container or composite type that evaluates to the same.
   * <p>Null is not a valid type, as it is the absence of a type.</p>
   * @return {@code true} if value is of a valid type for inclusion in JSON
   */
  boolean isValidType(Object value)
  {
    // Precondition: value must be non-null, because the last test calls getClass; both builders
    // handle null before calling this.
    boolean valid = value instanceof CharSequence || value instanceof Number || value instanceof Boolean ||
        value instanceof JSONNode || this.objects.isLegal(value.getClass());
    
    return valid;
  }

  private Object adapt(Object value)
  {
    if(value == null)
      return null;
    if(value instanceof JSONNode)
      return value;
    return this.objects.adapt(value);
  }
  
  private IllegalStateException eof(CharSequence... expected)
  {
    return this.error("EOF", expected);
  }
  
  /**
   * Builds the message from the comma-separated expected list with no spaces, so eof("]") gives
   * Expected one of: <<]>> but got: <<EOF>>.
   */
  private IllegalStateException error(CharSequence actual, CharSequence... expected)
  {
    StringBuilder b = new StringBuilder("Expected one of: <<");
    
    for(int i = 0; i < expected.length; i++)
    {
      b.append(expected[i]);
      
      if(i < expected.length - 1)
        b.append(",");
    }
    
    b.append(">> but got: <<")
     .append(actual)
     .append(">>")
    ;
    
    return new IllegalStateException(b.toString());
  }

  /**
   * Called after START_ARRAY has been consumed, it reads tokens up to the matching END_ARRAY,
   * recursing for nested containers, and throws the EOF error if the tokens run out first.
   */
  private JSONArray parseArray(Iterator<JSONToken> json)
  {
    JSONArray.Builder values = this.array();
    JSONToken value;
    
    while(json.hasNext())
    {
      value = json.next();
      
      switch(value.type())
      {
      case STRING_VALUE:
        values.add((CharSequence)value.stringValue());
        continue;
      case NUMERIC_VALUE:
        values.add(value.numberValue());
        continue;
      case BOOLEAN_VALUE:
        values.add(Boolean.valueOf(value.booleanValue()));
        continue;
      case NULL_VALUE:
        values.addNull();
        continue;
      case START_OBJECT:
        values.add(parseObject(json));
        continue;
      case START_ARRAY:
        values.add(parseArray(json));
        continue;
      case END_ARRAY:
        return values.build();
      default:
        throw this.error(value.toString(), "value", "]");
      }
    }
    
    throw this.eof("]");
  }
  
  /**
   * Called after START_OBJECT has been consumed, it expects alternating PROPERTY_NAME and value
   * tokens until END_OBJECT. A value of any other kind, or a token that is not a name where a name
   * belongs, raises an IllegalStateException, and running out of tokens raises the EOF error.
   */
  private JSONObject parseObject(Iterator<JSONToken> json)
  {
    JSONObject.Builder b = this.object();
    JSONToken event;
    
    while(json.hasNext())
    {
      event = json.next();
      
      switch(event.type())
      {
      case PROPERTY_NAME:
        // Each name is paired with the token right after it, and a repeated name replaces the
        // earlier value through the builder's map.
        JSONToken value = json.next();
        
        switch(value.type())
        {
        case STRING_VALUE:
          b.add(event.propertyName(), (CharSequence)value.stringValue());
          continue;
        case NUMERIC_VALUE:
          b.add(event.propertyName(), value.numberValue());
          continue;
        case BOOLEAN_VALUE:
          b.add(event.propertyName(), Boolean.valueOf(value.booleanValue()));
          continue;
        case NULL_VALUE:
          b.addNull(event.propertyName());
          continue;
        case START_OBJECT:
          b.add(event.propertyName(), parseObject(json));
          continue;
        case START_ARRAY:
          b.add(event.propertyName(), parseArray(json));
          continue;
        default:
          throw this.error(event.toString(), "value");
        }
      case END_OBJECT:
        return b.build();
      default:
        throw this.error(event.toString(), "value", "}");
      }
    }

    throw this.eof("}");
  }
  
  /**
   * IterableContainer and JSONArray both become JSON arrays, with each element written through the
   * general write so it is adapted and dispatched again.
   */
  private void write(JSONWriter writer, IterableContainer<?> iterable)
  {
    writer.startArray();

    for(Object value : iterable.elements())
      this.write(writer, value);
    
    writer.endArray();
  }

  private void write(JSONWriter writer, JSONArray array)
  {
    writer.startArray();
    
    for(Object value : array.values())
      this.write(writer, value);
    
    writer.endArray();
  }

  /**
   * Properties are written in the object's name order, and each value goes through the general
   * write, so nested nodes, nulls and containers recurse.
   */
  private void write(JSONWriter writer, JSONObject object)
  {
    writer.startObject();

    for(String propertyName : object.propertyNames())
    {
      writer.propertyName(propertyName);

      Object value = object.get(propertyName);

      this.write(writer, value);
    }

    writer.endObject();
  }

  /**
   * MapContainer entries are written like JSON object properties, in keySet order.
   */
  private void write(JSONWriter writer, MapContainer<?> map)
  {
    writer.startObject();

    for(String propertyName : map.keySet())
    {
      writer.propertyName(propertyName);

      Object value = map.get(propertyName);

      this.write(writer, value);
    }

    writer.endObject();
  }
  
  private void write(JSONWriter writer, DataValue value)
  {
    // A new marshal handler for each value writes straight to the same writer and applies the
    // SDO-to-GeoJSON setting.
    JSONDataValueMarshalHandler handler = new JSONDataValueMarshalHandler(writer, this.sdoToGeoJSON);
    
    handler.marshal(value);
  }

  private final boolean sdoToGeoJSON;

  private final ObjectGraphs objects;
  private final JSONStreams streams;

  /**
   * These shared defaults for the no-argument constructor are built once, when the class is
   * loaded.
   */
  private static final ObjectGraphs OBJECTS = new ObjectGraphsProvider(Immutables.maps());
  private static final JSONStreams STREAMS = new JSONStreamsProvider();
}
