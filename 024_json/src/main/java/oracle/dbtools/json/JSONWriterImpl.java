/*
 * Adapts the JSONWriter interface to a JSONFormatter that wraps the given Appendable. Each method
 * forwards one event to the formatter and returns this for chaining. append() routes a generic
 * token to the matching method, and close and flush go straight to the formatter.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.Reader;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * JSON event writer: writes JSON events as text to an Appendable through a {@link JSONFormatter}.
 */
public class JSONWriterImpl implements JSONWriter
{
  public JSONWriterImpl(final Appendable stream)
  {
    this.formatter = new JSONFormatter(stream);
  }

  @Override public JSONWriter append(final JSONToken token) throws JSONIOException
  {
    switch (token.type())
    {
      case START_OBJECT :
        return startObject();
      case END_OBJECT :
        return endObject();
      case START_ARRAY :
        return startArray();
      case END_ARRAY :
        return endArray();
      case PROPERTY_NAME :
        return propertyName(token.propertyName());
      case STRING_VALUE :
        // The cast selects the CharSequence overload of value.
        return value((CharSequence) token.stringValue());
      case NUMERIC_VALUE :
        return value(token.numberValue());
      case BOOLEAN_VALUE :
        return value(token.booleanValue());
      // Any other token type, the null value token among them, writes JSON null.
      default :
        return nullValue();
    }
  }

  @Override public void close() throws IOException
  {
    formatter.close();
  }

  @Override public JSONWriter endArray() throws JSONIOException
  {
    formatter.endArray();
    return this;
  }

  @Override public JSONWriter endObject() throws JSONIOException
  {
    // Object events map to the formatter's start and end; array events map to startArray and
    // endArray.
    formatter.end();
    return this;
  }

  @Override public void flush() throws IOException
  {
    formatter.flush(false);
  }

  @Override public JSONWriter nullValue() throws JSONIOException
  {
    // The cast is needed because a bare null would match several of the formatter's value
    // overloads.
    formatter.value((CharSequence) null);
    return this;
  }

  @Override public JSONWriter property(final String name, final CharSequence value) throws JSONIOException
  {
    // Names are wrapped in a QName with no namespace, the form the formatter takes.
    formatter.property(new QName(name), value);
    return this;
  }

  @Override public JSONWriter propertyName(final String name) throws JSONIOException
  {
    formatter.name(new QName(name));
    return this;
  }

  @Override public JSONWriter startArray() throws JSONIOException
  {
    formatter.startArray();
    return this;
  }

  @Override public JSONWriter startObject() throws JSONIOException
  {
    formatter.start();
    return this;
  }

  @Override public JSONWriter value(final Boolean value) throws JSONIOException
  {
    formatter.value(value);
    return this;
  }

  @Override public JSONWriter value(final CharSequence value) throws JSONIOException
  {
    formatter.value(value);
    return this;
  }

  @Override public JSONWriter value(final Number value) throws JSONIOException
  {
    formatter.value(value);
    return this;
  }

  @Override public JSONWriter value(final Readable value) throws JSONIOException
  {
    // A null or a Reader goes straight to the formatter, so a null is handled by its Reader
    // overload; any other Readable is first read whole into a string by StreamCopy.
    if (value == null || value instanceof Reader)
    {
      formatter.value((Reader) value);
    }
    else
    {
      try
      {
        formatter.value(StreamCopy.string(value));
      }
      catch (IOException e)
      {
        // A read failure is rethrown as a JSONIOException, the only error this method declares.
        throw JSONIOExceptionImpl.wrap(e);
      }
    }
    return this;
  }

  private final JSONFormatter formatter;
}
