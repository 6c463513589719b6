/*
 * Writes JSON text to an Appendable piece by piece, as a caller makes start, name, value and end
 * calls in document order. A stack of NodeState entries, one for each open object or array,
 * records two things: whether the container already holds an entry, so a comma goes before every
 * entry after the first, and the last property name written in it. Values are escaped by
 * JSONEncoder and quoted where JSON needs it. Calls must nest correctly: each end or endArray must
 * match the innermost open container, and flush(true) closes whatever is still open.
 */
package oracle.dbtools.json;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.StreamCopy;

/**
 * The JSONFormatter class converts Java object representations into JSON 
 * text. 
 */
public class JSONFormatter implements Closeable, JSONRenderer
{
  /**
   * The formatter keeps no buffer of its own, so every token is appended straight to this stream
   * as the calls are made.
   */
  public JSONFormatter(Appendable stream)
  {
    w  = stream;
  }

  @Override public void close()
  throws IOException
  {
    Closeables.close(w);
  }

  @Override public void end()
  {
    // Removes the innermost container and writes its brace, then marks the parent as holding an
    // entry so that the next sibling is preceded by a comma.
    if (pop(NodeType.OBJECT))
    {
      _closeBrace();
      hasPrevious(true);
    }
  }

  @Override public void endArray()
  {
    // pop never returns false; it throws IllegalStateException when the stack is empty or the
    // innermost container is an object.
    if (pop(NodeType.ARRAY))
    {
      _closeArray();
      hasPrevious(true);
    }
  }

  @Override public void flush(boolean endOfStream)
  {
    if (endOfStream)
    {
      // Closes containers innermost first, because peek returns the top of the stack; e.g. after
      // start(), name(a), startArray() it writes ] and then }.
      while (!state.isEmpty())
      {
        NodeType type = state.peek().type;

        if (NodeType.OBJECT == type)
        {
          end();
        }
        else
        {
          endArray();
        }
      }
    }

    // The stream is flushed only when it implements Flushable; the StringBuilder used by
    // JSONBuilder.render does not, so nothing further happens there.
    if (w instanceof Flushable)
    {
      try
      {
        ((Flushable) w).flush();
      }
      catch (IOException e)
      {
        throw JSONIOExceptionImpl.wrap(e);
      }
    }
  }

  @Override public void name(QName name)
  {
    // Writes a comma if the object already holds a property, then clears the flag so the value
    // that follows this name gets no comma of its own.
    checkForPrevious();
    
    StringBuilder n = new StringBuilder();
    String prefix = name.getPrefix();
    String localPart = name.getLocalPart();

    // A prefix is joined to the local part with a dollar sign, e.g. prefix x and local part id
    // give the key x$id. The joined key is escaped, and _colon then writes the closing quote and
    // the colon.
    if (!NullOrEmpty.nullOrEmpty(prefix))
    {
      n.append(prefix);
      n.append("$");
    }

    n.append(localPart);

    _quote();
    _escape(n);
    _colon();
    previousName(n.toString());
  }

  @Override public void property(QName name, CharSequence value)
  {
    name(name);
    value(value);
  }

  @Override public void start()
  {
    String name = "";
    
    if (!state.isEmpty())
    {
      NodeState state = this.state.peek();
      // The property name just written in the parent becomes this object's name, which only
      // toString uses.
      name = state.previousName;

      // This only tests the flag and does not clear it: inside an object the preceding name call
      // has already cleared it, while inside an array it stays true, so the next element also gets
      // a comma.
      if (state.hasPrevious)
      {
        _comma();
      }
    }

    _openBrace();
    push(NodeType.OBJECT, name);
  }

  @Override public void startArray()
  {
    String name = "";

    if (!state.isEmpty())
    {
      name = state.peek().previousName;

      if (state.peek().hasPrevious)
      {
        _comma();
      }
    }

    _openArray();
    push(NodeType.ARRAY, name);
  }

  @Override public void text(CharSequence text)
  {
    // Writes the text as a property named $t.
    property(TEXT, text);
  }

  @Override public String toString()
  {
    return "(state=" + state + ", w=<<" + w + ">>)";
  }

  @Override public void value(Boolean value)
  {
    if (value == null)
    {
      _nullValue();
    }
    else
    {
      // Booleans are written as bare true or false, through a reader over that text.
      _value(toReader(value));
    }
  }

  @Override public void value(CharSequence value)
  {
    if (value == null)
    {
      _nullValue();
    }
    else
    {
      // Escapes quotes, backslashes and control characters, then wraps the result in double
      // quotes.
      CharSequence encoded = JSONEncoder.encode(value);
      StringBuilder quoted = new StringBuilder(encoded.length() + 2);
      quoted.append(QUOTE);
      quoted.append(encoded);
      quoted.append(QUOTE);
      _value(quoted);
    }
  }

  @Override public void value(Number value)
  {
    if (value == null)
    {
      _nullValue();
    }
    else
    {
      // Numbers are written unquoted, except NaN and infinities, which string() quotes because
      // JSON has no literal for them.
      String text = string(value);
      _value(Readers.reader(text));
    }
  }

  @Override public void value(Reader value)
  {
    if (value == null)
    {
      _nullValue();
    }
    else
    {
      // The encoder reads the whole reader into memory before anything is written, because the
      // escaped text must be wrapped in quotes.
      CharSequence encoded = JSONEncoder.encode(value);
      StringBuilder quoted = new StringBuilder(encoded.length() + 2);
      quoted.append(QUOTE);
      quoted.append(encoded);
      quoted.append(QUOTE);
      _value(Readers.reader(quoted));
    }
  }

  private void _nullValue()
  {
    checkForPrevious();
    _null();
    hasPrevious(true);
  }

  private void _closeArray()
  {
    print("]");
  }

  private void _closeBrace()
  {
    print("}");
  }

  private void _colon()
  {
    print("\":");
  }

  private void _comma()
  {
    print(",");
  }

  private void _escape(CharSequence value)
  {
    print(JSONEncoder.encode(value));
  }

  private void _null()
  {
    print("null");
  }

  private void _openArray()
  {
    print("[");
  }

  private void _openBrace()
  {
    print("{");
  }

  private void _quote()
  {
    print(QUOTE);
  }

  private void _value(CharSequence value)
  {
    final boolean nullValue = (null == value);
    checkForPrevious();

    if (nullValue)
    {
      _null();
    }
    else
    {
      try
      {
        w.append(value);
      }
      catch (IOException e)
      {
        // Failures here surface as RuntimeException, whereas print wraps them in
        // JSONIOExceptionImpl.
        throw new RuntimeException(e);
      }
    }

    hasPrevious(true);
  }

  private void _value(Readable value)
  {
    final boolean nullValue = (null == value);
    checkForPrevious();

    if (nullValue)
    {
      _null();
    }
    else
    {
      try
      {
        StreamCopy.drain(value, w);
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    }

    hasPrevious(true);
  }

  /**
   * Writes a separating comma when the innermost container already holds an entry and clears the
   * flag; the caller sets it again once its own entry is written. With no container open, nothing
   * is written.
   */
  private void checkForPrevious()
  {
    boolean doComma = false;

    if (!this.state.isEmpty())
    {
      NodeState state = this.state.peek();

      if (state.hasPrevious)
      {
        doComma = true;
      }
    }

    if (doComma)
    {
      _comma();
      hasPrevious(false);
    }
  }

  private void hasPrevious(boolean value)
  {
    // With no container open, a lone top-level value changes no state.
    if (!state.isEmpty())
    {
      state.peek().hasPrevious  = value;
    }
  }

  private boolean pop(NodeType expected)
  {
    if (state.isEmpty())
    {
      throw new IllegalStateException(
        "Expected: " + expected + " on stack, but stack was empty");

    }
    else
    {
      // The entry is removed even when its type does not match, before the exception is thrown.
      NodeState  actual = state.pop();

      if (expected == actual.type)
      {
        return true;
      }
      else
      {
        throw new IllegalStateException(
          "Expected: " + expected + " on stack, but popped: " + actual.type);
      }
    }
  }

  private void previousName(String name)
  {
    if (!state.isEmpty())
    {
      state.peek().previousName = name;
    }
  }

  private void print(CharSequence s)
  {
    try
    {
      w.append(s);
    }
    catch (IOException e)
    {
      throw JSONIOExceptionImpl.wrap(e);
    }
  }

  private void push(NodeType type, String name)
  {
    state.push(new NodeState(type, name));
  }

  private Reader toReader(boolean value)
  {
    return value ? Readers.reader("true") : Readers.reader("false");
  }

  private static String string(final Number value)
  {
    boolean       quote = false;
    final String  text  = PrimitiveTypes.string(value);

    if (value != null)
    {
      final double d = value.doubleValue();

      if (Double.isNaN(d) || Double.isInfinite(d))
      {
        quote = true;
      }
    }

    return quote ? (QUOTE + text + QUOTE) : text;
  }

  /**
   * Used as a stack, with push, peek and pop all on the head, so the head is always the innermost
   * open container.
   */
  private final Deque<NodeState>   state  = new ArrayDeque<NodeState>();
  private final Appendable         w;

  private static final String QUOTE = "\"";
  
  /**
   * Property name for rendering text values
   */
  private static final QName TEXT = new QName("$t");

  //~ Inner Enums ------------------------------------------------------------

  private static enum NodeType
  {
    ARRAY, OBJECT
  }

  //~ Inner Classes ----------------------------------------------------------

  private static final class NodeState
  {
    /***************************************
     * @param type
     * @param name
     */
    NodeState(NodeType type, String name)
    {
      this.type  = type;
      this.name  = name;
    }

    /**
     * Returns a short description of this node: its name, if any, and
     * whether it is an array or an object.
     *
     * @return A string
     */
    @Override public String toString()
    {
      StringBuilder b = new StringBuilder();

      if (!name.isEmpty())
      {
        b.append(name); b.append(": ");
      }

      b.append((type == NodeType.ARRAY) ? "[...]" : "{...}");

      return b.toString();
    }

    /**
     * hasPrevious becomes true once the container holds an entry. previousName is the last
     * property name written in it, and name is the property the container itself was opened under,
     * empty at the root.
     */
    boolean                          hasPrevious  = false;
    transient String                 previousName = "";
    private final String             name;
    private final NodeType           type;
  }
  
}
