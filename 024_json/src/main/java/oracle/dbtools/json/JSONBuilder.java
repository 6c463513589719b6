package oracle.dbtools.json;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Hex;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Builder for objects that are represented in JSON.
 */
public final class JSONBuilder
{
  //~ Constructors -----------------------------------------------------------

  /**
   * Convenience constructor.
   *
   * @param options The formatting options
   * @param root The root node
   */
  private JSONBuilder(JSONOptions options, JSONNode root)
  {
    // The root is fixed for the builder's life and is either a JSONObject or a JSONArray; only the
    // options can be replaced later.
    this.root     = root;
    this.options  = options;
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Returns the tree representation of the JSON to be rendered
   *
   * @return The node tree
   */
  public JSONNode build()
  {
    return root;
  }

  /**
   * Returns the JSON formatting options
   *
   * @return The formatting options
   */
  public JSONOptions options()
  {
    return options;
  }

  /**
   * Sets JSON formatting options for all values in this builder.
   *
   * @param options The rendering options
   * @return this JSONBuilder object
   */
  public JSONBuilder options(JSONOptions options)
  {
    // Only affects later calls that read the options, and rendering through toString; values
    // already added keep the conversion they got.
    this.options  = options;

    return this;
  }

  /**
   * Adds a property to the current builder
   * 
   * @param name the property name
   * @param value the property value
   * @return this JSONBuilder object
   */
  public <T> JSONBuilder p(QName name, JSONValue<T> value)
  {
    // Fails with IllegalStateException when this builder wraps an array. Reusing a name replaces
    // the earlier property.
    object().add(name, value);

    return this;
  }

  /**
   * Adds a property to the current builder
   *
   * @param name The property name
   * @param value The property value
   * @return this JSONBuilder object
   */
  public <T> JSONBuilder p(String name, CharSequence value)
  {
    // A null is dropped unless nulls are included; when kept, it becomes a STRING value holding
    // null, which renders as null.
    if ((value == null) && !options.includeNulls())
    {
      return this;
    }

    return p(new QName(name), v(value == null ? null : value.toString()));
  }

  /**
   * Adds a property to the current builder
   *
   * @param name The property name
   * @param value The property value
   * @return this JSONBuilder
   */
  public JSONBuilder p(String name, Object value)
  {
    // Unlike the CharSequence and Number overloads, a null here is always added as NULL; rendering
    // decides later whether to skip it.
    JSONValue<?>  v = NullValue.NULL;

    if (value != null)
    {
      Class<? extends Object>                             type = value.getClass();

      // Checked first so a value that is already wrapped is stored as-is and not converted again.
      if (value instanceof JSONValue)
      {
        v  = (JSONValue<?>) value;
      }
      else if (type.equals(Boolean.class))
      {
        // Boolean and JSONBuilder are final classes, so the exact class test matches every
        // instance.
        v  = v((Boolean) value);
      }
      else if (value instanceof Number)
      {
        v  = v((Number) value);
      }
      else if (type.equals(JSONBuilder.class))
      {
        v  = v((JSONBuilder) value);
      }
      else if (type.isArray())
      {
        // byte? just encode as Hex
        if (byte.class.equals(type.getComponentType()))
        {
          // Byte arrays become one hex string, not an array of numbers.
          v  = v(encode((byte[]) value));
        }
        else
        {
          Object[] arrayValues = toObjectArray(value);

          // Element arrays are converted one element at a time with these same options, so nested
          // arrays recurse through ObjectToJsonValue.
          v  =
            v(a(
                options,
                Iterables.transform(
                  Iterables.iterable(arrayValues),
                  new ObjectToJsonValue(options))));
        }
      }
      // Streams
      else if (value instanceof Reader)
      {
        // The reader is stored unread; its content is consumed only when the value is rendered.
        v  = v((Reader) value);
      }
      else if (value instanceof InputStream)
      {
        // Stream content is never read; a placeholder text stands in for it.
        v  = v(BINARY_DATA_OMITTED);
      }
      else
      {
        // just render whatever that class is
        v  = v(value.toString());
      }
    }

    return p(new QName(name), v);
  }

  /**
   * Adds a property to the current builder
   *
   * @param name The property name
   * @param value The property value
   * @return this JSONBuilder object
   */
  public <T> JSONBuilder p(String name, Number value)
  {
    if ((value == null) && !options.includeNulls())
    {
      return this;
    }

    // Same null rule as the CharSequence overload.
    return p(new QName(name), v(value));
  }

  /**
   * Adds a hyperlink property to the current builder
   *
   * @param name The property name
   * @param uri The link target
   * @return this JSONBuilder
   */
  public <T> JSONBuilder p(String name, URI uri)
  {
    // A null URI adds nothing, whatever includeNulls says.
    if (uri != null)
    {
      // Renders as a nested object of the form {"$ref": "<uri>"}; toASCIIString escapes non-ASCII
      // characters.
      JSONBuilder hyperlink =
        JSONBuilder.o(options).p("$ref", uri.toASCIIString());

      return p(new QName(name), v(hyperlink));
    }

    return this;
  }

  /**
   * Converts the JSON builder to a JSON textual representation
   *
   * @return The JSON text
   */
  @Override public String toString()
  {
    // Uses this builder's current options, which may differ from those in force when values were
    // added.
    return render(options, root);
  }

  private final JSONObject object()
  {
    if (root.getType() == JSONNode.Type.OBJECT)
    {
      return (JSONObject) root;
    }
    else
    {
      throw new IllegalStateException("This is an array");
    }
  }

  /**
   * Consumes tokens after a START_ARRAY up to its matching END_ARRAY. Nested containers recurse on
   * the same iterator, so each call consumes its own closing token. Running out of tokens throws
   * an end-of-input error.
   */
  private static JSONBuilder array(Iterator<JSONToken> json)
  {
    List<JSONValue<?>>  values = new ArrayList<JSONValue<?>>();

    while (json.hasNext())
    {
      JSONToken  value = json.next();

      switch (value.type())
      {
        case STRING_VALUE :
          values.add(v(value.stringValue()));

          break;

        case NUMERIC_VALUE :
          values.add(v(value.numberValue()));

          break;

        case BOOLEAN_VALUE :
          values.add(v(value.booleanValue()));

          break;

        case NULL_VALUE :
          // A JSON null in an array is kept as a STRING value holding null, which renders as null.
          values.add(v((String) null));

          break;

        case START_ARRAY :
          values.add(v(array(json)));

          break;

        case END_ARRAY :
          // Nested arrays built from tokens always use the default options.
          return a(JSONOptions.DEFAULT_JSON_OPTIONS, values);

        case START_OBJECT :
          values.add(v(object(json)));

          break;

        default :
          throw JSONParser.error(value.toString(), "value", "]");
      }
    }

    throw JSONParser.eof("]");
  }

  /**
   * Consumes tokens after a START_OBJECT up to its END_OBJECT; every PROPERTY_NAME must be
   * followed by its value token.
   */
  private static JSONBuilder object(Iterator<JSONToken> json)
  {
    JSONBuilder  b = o(JSONOptions.DEFAULT_JSON_OPTIONS);

    while (json.hasNext())
    {
      JSONToken  event = json.next();

      switch (event.type())
      {
        case PROPERTY_NAME :
          JSONToken  value = json.next();

          switch (value.type())
          {
            case STRING_VALUE :
              b.p(event.propertyName(), v(value.stringValue()));

              break;

            case NUMERIC_VALUE :
              b.p(event.propertyName(), v(value.numberValue()));

              break;

            case BOOLEAN_VALUE :
              b.p(event.propertyName(), v(value.booleanValue()));

              break;

            case NULL_VALUE :
              // Goes through the Object overload, so the property is stored as NULL.
              b.p(event.propertyName(), (Object) null);

              break;

            case START_ARRAY :
              b.p(event.propertyName(), v(array(json)));

              break;

            case START_OBJECT :
              b.p(event.propertyName(), v(object(json)));

              break;

            // Any other token after a name is passed over and that property is dropped.
            default :
          }

          break;

        case END_OBJECT :
          return b;

        default :
          throw JSONParser.error(event.toString(), "value", "}");
      }
    }

    throw JSONParser.eof("}");
  }

  /***************************************
   * Builds a JSON node model from a JSON event stream. The root element can
   * be either a JSON object or array.
   *
   * @param  json The JSON events
   *
   * @return The model
   */
  public static JSONNode build(Iterator<JSONToken> json)
  {
    // An empty token stream gives null. The first token must open an object or an array; tokens
    // after the root's closing token are not read.
    JSONNode     node = null;

    if (json.hasNext())
    {
      JSONBuilder  b     = null;
      JSONToken    event = json.next();

      if (JSONToken.Type.START_OBJECT == event.type())
      {
        b  = object(json);
      }
      else if (JSONToken.Type.START_ARRAY == event.type())
      {
        b  = array(json);
      }
      else
      {
        throw JSONParser.error(event.toString(), "{", "[");
      }

      node = b.build();
    }

    return node;
  }

  /***************************************
   * Creates an array from the given values. The array values will be rendered
   * as-is without any further formatting.
   *
   * @param  values The values to appear in the array
   *
   * @return The array representation
   */
  public static JSONBuilder a(Iterable<JSONValue<?>> values)
  {
    return a(JSONOptions.DEFAULT_JSON_OPTIONS, values);
  }

  /***************************************
   * Creates an array from the given values. The array values will be rendered
   * according to the given formatting options if they are used to create the
   * output in a {@link #render(JSONOptions, JSONNode)}.
   *
   * @param  options The formatting options
   * @param  values The values to appear in the array
   *
   * @return The array representation
   */
  public static JSONBuilder a(JSONOptions options, Iterable<JSONValue<?>> values)
  {
    return new JSONBuilder(options, new JSONArray(values));
  }

  /***************************************
   * Creates an array from the given values. The array values will be rendered
   * as-is without any further formatting.
   *
   * @param  values The values to appear in the array
   *
   * @return The array representation
   */
  public static <T> JSONBuilder a(final T... values)
  {
    return a(JSONOptions.DEFAULT_JSON_OPTIONS, values);
  }

  /***************************************
   * Creates an array from the given values. The array values will be rendered
   * according to the given formatting options if they are used to create the
   * output in a {@link #render(JSONOptions, JSONNode)}.
   *
   * @param  options The formatting options
   * @param  values The values to appear in the array
   *
   * @return The array representation
   */
  public static <T> JSONBuilder a(final JSONOptions options, final T... values)
  {
    // Each element goes through the same conversion as property values, so null elements become
    // NULL.
    return
      a(
        options,
        Iterables.transform(
          Arrays.asList(values),
          new Transform<T, JSONValue<?>>()
          {
            @Override public JSONValue<?> apply(T x)
            {
              return JSONBuilder.v(options, x);
            }
          }));
  }

  /**
   * Convenience method that creates a new JSON object builder with default
   * formatting options.
   *
   * @return The new object
   */
  public static JSONBuilder o()
  {
    return o(JSONOptions.DEFAULT_JSON_OPTIONS);
  }

  /**
   * Returns a new JSON builder using the given options
   * 
   * @param options the JSONOptions
   * @return the new JSONBuilder object
   */
  public static JSONBuilder o(JSONOptions options)
  {
    return new JSONBuilder(options, new JSONObject());
  }

  /**
   * Renders the JSON model to the given renderer.
   * 
   * @param w the JSONRenderer to write the JSON to
   * @param options the JSONOptions to be used
   * @param properties the properties to be written
   */
  public static void render(JSONRenderer w, JSONOptions options, Iterable<JSONProperty> properties)
  {
    // Without includeNulls, both NULL values and values whose payload is null (such as a null
    // string) are skipped together with their name.
    for (JSONProperty p : properties)
    {
      JSONValue<?> value = p.value();

      if (!options.includeNulls()
          && ((value.type() == JSONValue.Type.NULL) || (value.value() == null)))
      {
        continue;
      }

      w.name(p.name());
      render(w, options, value);
    }
  }

  /***************************************
   * Renders a JSON model into the given output object.
   *
   * @param w The renderer to write to
   * @param options The formatting options to use
   * @param node The JSON model
   */
  public static void render(JSONRenderer w, JSONOptions options, JSONNode node)
  {
    // Any node that is not an OBJECT is treated as a JSONArray.
    if (node.getType() == JSONNode.Type.OBJECT)
    {
      JSONObject  object = (JSONObject) node;

      w.start();

      Iterable<JSONProperty> properties = object.properties();
      
      render(w, options, properties);

      w.end();
    }
    else
    {
      Iterable<JSONValue<?>> values = ((JSONArray) node).values();

      w.startArray();

      for (JSONValue<?> i : values)
      {
        render(w, options, i);
      }

      w.endArray();
    }
  }

  /**
   * Renders a JSON model to a string using default options
   *
   * @param  object The JSON model
   * @return The JSON string representation
   */
  public static String render(final JSONNode object)
  {
    return render(JSONOptions.DEFAULT_JSON_OPTIONS, object);
  }

  /**
   * Renders a JSON model to a string using the given options
   *
   * @param options The formatting options to use
   * @param object The JSON model
   * @return The JSON string representation
   */
  public static String render(final JSONOptions options, final JSONNode object)
  {
    StringBuilder b = new StringBuilder();
    JSONFormatter w = new JSONFormatter(b);
    render(w, options, object);    
    // Closes any containers still open and flushes; the StringBuilder is read only after this.
    w.flush(true);
    return b.toString();
  }

  /**
   * Renders a JSON model to a byte array using the given options
   *
   * @param options the JSONOptions to use for rendering the JSON
   * @param object The JSON model
   * @return The rendered JSON as a byte array
   */
  public static byte[] toByteArray(final JSONOptions options, final JSONNode object)
  {
    // The whole document is rendered to text first and then converted to bytes.
    final String text = render(options, object);

    byte[] octets = Text.getBytes(text);

    return octets;
  }

  /***************************************
   * Creates a JSON value wrapper for the given boolean value.
   *
   * @param  value The boolean value
   *
   * @return The JSON value wrapper
   */
  public static JSONValue<?> v(Boolean value)
  {
    // A null Boolean fails on unboxing with a NullPointerException. Only the shared TRUE and FALSE
    // instances are returned.
    return value ? TrueValue.TRUE : FalseValue.FALSE;
  }

  /***************************************
   * Creates a JSON value wrapper for the given byte array. The array will be
   * rendered as a hex-encoded string.
   *
   * @param  value The value to encode
   *
   * @return The JSON value wrapper
   */
  public static JSONValue<?> v(byte[] value)
  {
    // A null array gives a STRING value holding null.
    return v(encode(value));
  }

  /***************************************
   * Creates a JSON value wrapper for the given JSON object.
   *
   * @param  value The value to encode
   *
   * @return The JSON value wrapper
   */
  public static JSONValue<?> v(JSONBuilder value)
  {
    // Wraps the builder's root node itself, so later additions to that builder show in this value.
    return new JSONValue<JSONNode>(JSONValue.Type.NODE, value.build());
  }

  /***************************************
   * Creates a JSON value wrapper for the given numeric value.
   *
   * @param  value The numeric value
   *
   * @return The JSON value wrapper
   */
  public static JSONValue<?> v(Number value)
  {
    return new JSONValue<Number>(JSONValue.Type.NUMBER, value);
  }

  /**
   * Same conversion rules as the Object overload of p, applied to array elements with the given
   * options.
   */
  private static final JSONValue<?> v(JSONOptions options, Object value)
  {
    JSONValue<?> v;
    if (value == null)
    {
      v  = NullValue.NULL;
    }
    else
    {
      Class<? extends Object> type = value.getClass();

      if (type.equals(Boolean.class))
      {
        v  = v((Boolean) value);
      }
      else if (value instanceof Number)
      {
        v  = v((Number) value);
      }
      else if (type.equals(JSONBuilder.class))
      {
        v  = v((JSONBuilder) value);
      }
      else if (type.isArray())
      {
        // byte? just encode as Hex
        if (byte.class.equals(type.getComponentType()))
        {
          v  = v(encode((byte[]) value));
        }
        else
        {
          Object[] arrayValues = toObjectArray(value);

          v  =
            v(
              a(
                options,
                Iterables.transform(Iterables.iterable(arrayValues), new ObjectToJsonValue(options))));
        }
      }
      // Streams
      else if (value instanceof Reader)
      {
        v  = v((Reader) value);
      }
      else if (value instanceof InputStream)
      {
        v  = v(BINARY_DATA_OMITTED);
      }
      else
      {
        // just render whatever that class is
        v  = v(value.toString());
      }
    }

    return v;
  }

  /**
   * Creates a JSON value wrapper for the given Reader value.
   *
   * @param value content of the value
   * @return the JSON value
   */
  public static JSONValue<?> v(Reader value)
  {
    // Stored unread; rendering reads the reader to its end, so the value renders its content only
    // once.
    return new JSONValue<Reader>(JSONValue.Type.STRING, value);
  }

  /**
   * Creates a JSON value wrapper for the given textual value.
   * 
   * @param value the string that is the value of the new JSON value
   * @return the JSON value
   */
  public static JSONValue<?> v(String value)
  {
    return new JSONValue<String>(JSONValue.Type.STRING, value);
  }

  /**
   * Returns the elements of any array as objects, boxing primitive elements.
   */
  private static Object[] toObjectArray(Object array)
  {
    if (array instanceof Object[])
    {
      return (Object[]) array;
    }

    int       length = Array.getLength(array);
    Object[]  values = new Object[length];

    for (int i = 0; i < length; i++)
    {
      values[i] = Array.get(array, i);
    }

    return values;
  }

  /**
   * Null passes through as null so the caller gets a null string value.
   */
  private static String encode(byte[] value)
  {
    if (value == null)
    {
      return null;
    }
    else
    {
      return Hex.encode(value);
    }
  }

  /**
   * Booleans, numbers and nodes have their own writers. Every other type, strings included, writes
   * null, streams a Reader, or writes toString().
   */
  private static void render(JSONRenderer w, JSONOptions options, JSONValue<?> value)
  {
    Object theValue = value.value();

    switch (value.type())
    {
      case FALSE :
      case TRUE :
        w.value((Boolean) theValue);

        break;

      case NULL :
        w.value((String) null);

        break;

      case NUMBER :
        w.value((Number) theValue);

        break;

      case NODE :
        render(w, options, (JSONNode) theValue);

        break;

      default :

        if (theValue == null)
        {
          w.value((String) null);
        }
        else if (theValue instanceof Reader)
        {
          w.value((Reader) theValue);
        }
        else
        {
          w.value(theValue.toString());
        }

        break;
    }
  }

  //~ Instance Fields --------------------------------------------------------

  private JSONOptions  options = JSONOptions.DEFAULT_JSON_OPTIONS;
  private final JSONNode    root;

  /**
   * Property name for rendering text values
   */
  public static final String   TEXT                 = "$t";
  /**
   * Placeholder text written in place of InputStream content.
   */
  private static final String   BINARY_DATA_OMITTED = "...binary data omitted...";

  //~ Inner Classes ----------------------------------------------------------

  private static class ObjectToJsonValue implements Transform<Object, JSONValue<?>>
  {
    /**
     * Carries the options so nested arrays are converted with the same options as their parent.
     */
    private final JSONOptions  options;

    //~ Constructors ---------------------------------------------------------

    /**
     * Creates a new ObjectToJsonValue object.
     *
     * @param options
     */
    private ObjectToJsonValue(JSONOptions options)
    {
      this.options  = options;
    }

    //~ Methods --------------------------------------------------------------

    @Override public JSONValue<?> apply(Object x)
    {
      return JSONBuilder.v(options, x);
    }
  }
}
