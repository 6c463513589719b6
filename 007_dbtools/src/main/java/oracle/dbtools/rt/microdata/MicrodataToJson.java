/*
 * Turns a MicrodataBuilder's root items into a JSON object with a single "items" array. Each item
 * becomes an object holding an optional type, an optional id, and a properties object. Each
 * property maps to an array: nested items recurse through ITEM_TO_JSON, and text, timestamp and
 * uri values become JSON strings through TEXT_TO_JSON.
 */
package oracle.dbtools.rt.microdata;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONNode;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.json.JSONValue;
import oracle.dbtools.rt.microdata.MicrodataBuilder.Kind;
import oracle.dbtools.rt.microdata.MicrodataBuilder.MicrodataItem;
import oracle.dbtools.rt.microdata.MicrodataBuilder.MicrodataValue;

public class MicrodataToJson implements Transform<MicrodataBuilder,JSONNode>
{
  @Override
  public JSONNode apply( MicrodataBuilder microdata )
  {
    JSONBuilder json = JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS );
    // Example: one root item of type T with text "x" under property n yields
    // {"items":[{"type":"T","properties":{"n":["x"]}}]}.
    json.p( "items", JSONBuilder.v( JSONBuilder.a( Iterables.transform( microdata.items(), ITEM_TO_JSON ) ) ) );
    return json.build();
  }

  private static final class ItemToJson implements Transform<MicrodataItem,JSONValue<?>>
  {
    @Override
    public JSONValue<?> apply( MicrodataItem item )
    {
      JSONBuilder json = JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS );
      JSONBuilder properties = JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS );
      for( String property : item.propertyNames() )
      {
        MicrodataValue value = item.value( property );
        Kind kind = value.kind();
        switch( kind )
        {
          // Nested items reuse the same static transform, so depth is bounded only by how deeply
          // the builder nested them.
          case ITEM:
            properties.p( property, JSONBuilder.v( JSONBuilder.a( Iterables.transform( value.items(), MicrodataToJson.ITEM_TO_JSON ) ) ) );
            break;
          case TEXT:
          case TIMESTAMP:
          case URI:
            // A property with a single value still becomes a one-element array.
            properties.p( property, JSONBuilder.v( JSONBuilder.a( Iterables.transform( value.values(), MicrodataToJson.TEXT_TO_JSON ) ) ) );
            break;
          // ROOT is the only Kind not handled above; a property of that kind would be left out of
          // properties.
          default:
            break;
        }
      }
      String type = item.type();
      String id = item.id();
      // Null type or id leaves the key out entirely. The "properties" key is always written, even
      // when the item has no properties.
      if( type != null )
        json.p( "type", JSONBuilder.v( type ) );
      if( id != null )
        json.p( "id", JSONBuilder.v( id ) );
      json.p( "properties", JSONBuilder.v( properties ) );
      return JSONBuilder.v( json );
    }
  }

  private static final class TextToJson implements Transform<String,JSONValue<?>>
  {
    @Override
    public JSONValue<?> apply( String x )
    {
      return JSONBuilder.v( x );
    }
  }

  private static final Transform<MicrodataItem,JSONValue<?>> ITEM_TO_JSON = new ItemToJson();

  private static final Transform<String,JSONValue<?>> TEXT_TO_JSON = new TextToJson();
}
