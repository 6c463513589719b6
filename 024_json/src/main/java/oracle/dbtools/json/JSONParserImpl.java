/*
 * Turns a character stream into a sequence of JSON tokens, one per call to next(), without
 * building a tree. The type of the last token returned (previous) decides which method parses
 * next: objectOrArray at the start, nameOrEndObject after '{', valueOrEndArray after '[', value
 * after a property name, and otherwise the innermost open container on the scope stack. Separators
 * are checked lazily: the ',' or ':' that must follow a token is consumed by delimiters at the
 * start of the next call, not when the token is produced. next() pushes and pops scope so that it
 * stays in step with the containers opened and closed.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Stack;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.plugin.api.json.JSONToken;

final class JSONParserImpl
{
    /**
     * The PushbackReader is built with its default capacity of one character, which is enough
     * because a character is pushed back only after readNumber. The next read takes that character
     * before any later push.
     */
    JSONParserImpl(final Reader r)
    {
        this.r = new PushbackReader(r);
    }

    /**
     * Returns null once the top-level container has closed, because scope is then empty. previous
     * then resets to null, so a further call would start parsing a new top-level '{' or '['.
     */
    JSONToken next()
    {
        JSONToken event = null;
        try
        {
            if (previous == null)
            {
                event = objectOrArray(r);
            }
            else if (previous == JSONToken.Type.START_OBJECT)
            {
                event = nameOrEndObject(r);
            }
            else if (previous == JSONToken.Type.START_ARRAY)
            {
                event = valueOrEndArray(r);
            }
            else if (previous == JSONToken.Type.PROPERTY_NAME)
            {
                final int c = read(r);
                event = value(c, r);
            }
            else
            {
                event = valueOrEndArrayOrNameOrEndObjectOrEndDocument(r);
            }
        }
        catch (final IOException e)
        {
            // Read failures are rethrown unchecked so that callers such as an iterator's advance
            // method need not declare IOException.
            throw new RuntimeException(e);
        }
        if (event != null)
        {
            previous = event.type();
        }
        else
        {
            previous = null;
        }
        // Only container tokens change scope. Values and property names leave it as it is, so
        // scope.peek() always names the innermost open container.
        if (JSONToken.Type.START_OBJECT == previous || JSONToken.Type.START_ARRAY == previous)
        {
            scope.push(previous);
        }
        else if (JSONToken.Type.END_OBJECT == previous || JSONToken.Type.END_ARRAY == previous)
        {
            scope.pop();
        }
        return event;
    }

    /**
     * c is the first non-blank character after the previous token. After a value or a closed
     * container a ',' must come before the next item. After a property name a ':' must come before
     * its value. After '{' or '[' nothing is consumed. In each consuming case the next non-blank
     * character is returned in place of the separator.
     */
    private int delimiters(final Reader r, int c) throws IOException
    {
        if (previous == JSONToken.Type.STRING_VALUE
                || previous == JSONToken.Type.NUMERIC_VALUE
                || previous == JSONToken.Type.BOOLEAN_VALUE
                || previous == JSONToken.Type.NULL_VALUE
                || previous == JSONToken.Type.END_OBJECT
                || previous == JSONToken.Type.END_ARRAY)
        {
            if (c != ',')
            {
                throw JSONParser.error("" + (char) c, ",");
            }
            c = read(r);
        }
        else if (previous == JSONToken.Type.PROPERTY_NAME)
        {
            if (c != ':')
            {
                throw JSONParser.error("" + (char) c, ":");
            }
            c = read(r);
        }
        return c;
    }

    /**
     * inArray and inObject are consulted only after a value or a closing token, where previous
     * alone cannot tell whether an array element or an object member comes next.
     */
    private boolean inArray()
    {
        if (!scope.isEmpty())
        {
            return scope.peek() == JSONToken.Type.START_ARRAY;
        }
        return false;
    }

    private boolean inObject()
    {
        if (!scope.isEmpty())
        {
            return scope.peek() == JSONToken.Type.START_OBJECT;
        }
        return false;
    }

    /**
     * The caller has already consumed the first character. The remaining characters are read raw,
     * with no whitespace skipping. On a mismatch the error reports everything read so far; for
     * example, "nulx" is reported when reading null.
     */
    private void literalMatches(final CharSequence literal, final char first, final Reader r)
            throws IOException
    {
        final StringBuilder b = new StringBuilder();
        b.append(first);
        for (int i = 1; i < literal.length(); i++)
        {
            final int c = r.read();
            if (c == -1)
            {
                throw valueError("EOF");
            }
            final char ch = (char) c;
            b.append(ch);
            if (ch != literal.charAt(i))
            {
                throw valueError(b);
            }
        }
    }

    /**
     * '}' is tested before delimiters, so both "{}" and a '}' right after a member value close the
     * object. Every other character must be a separator followed by a quoted name. The loop body
     * either sets the event or throws on its first pass.
     */
    private JSONToken nameOrEndObject(final Reader r) throws IOException
    {
        JSONToken event = null;
        int c = read(r);
        while (event == null && c != -1)
        {
            if (c == '}')
            {
                event = JSONTokenImpl.endObject();
            }
            else
            {
                c = delimiters(r, c);
                if (c != '"')
                {
                    throw JSONParser.error("" + (char) c, "}", "\"");
                }
                event = readString(JSONToken.Type.PROPERTY_NAME, r);
            }
        }
        if (event == null)
        {
            throw JSONParser.eof("}", "\"");
        }
        return event;
    }

    /**
     * Only '{' or '[' may open the document. End of stream before either one gives an EOF error.
     */
    private JSONToken objectOrArray(final Reader r) throws IOException
    {
        JSONToken event = null;
        int c = read(r);
        while (event == null && c != -1)
        {
            final char ch = (char) c;
            if (ch == '{')
            {
                event = JSONTokenImpl.startObject();
            }
            else if (ch == '[')
            {
                event = JSONTokenImpl.startArray();
            }
            else
            {
                throw JSONParser.error("" + ch, "{", "[");
            }
        }
        if (event == null)
        {
            throw JSONParser.eof("{", "[");
        }
        return event;
    }

    /**
     * The single-character array is reused for each unread, which avoids allocating one per
     * number.
     */
    private void push(final int c) throws IOException
    {
        PUSH_BACK[0] = (char) c;
        r.unread(PUSH_BACK);
    }

    /**
     * Returns the next character that is not whitespace according to Character.isWhitespace, or -1
     * at the end of the stream.
     */
    private int read(final Reader r) throws IOException
    {
        int c = r.read();
        char ch = (char) c;
        while (c != -1 && Character.isWhitespace(ch))
        {
            c = r.read();
            ch = (char) c;
        }
        return c;
    }

    private JSONToken readFalse(final Reader r) throws IOException
    {
        literalMatches(FALSE, 'f', r);
        return JSONTokenImpl.falseValue();
    }

    private JSONToken readNull(final Reader r) throws IOException
    {
        literalMatches(NULL, 'n', r);
        return JSONTokenImpl.nullValue();
    }

    /**
     * A number has no closing delimiter, so characters are appended while PrimitiveTypes.isNumeric
     * accepts the growing text. The first character that makes it non-numeric is pushed back and
     * removed. For example, if "12" passes and "12," does not, ',' is unread and 12 is parsed. If
     * the stream ends during the number, null is returned and value reports EOF.
     */
    private JSONToken readNumber(final char first, final Reader r) throws IOException
    {
        JSONToken event = null;
        final StringBuilder b = new StringBuilder();
        b.append(first);
        int c = r.read();
        while (event == null && c != -1)
        {
            b.append((char) c);
            if (PrimitiveTypes.isNumeric(b))
            {
                c = r.read();
            }
            else
            {
                push(c);
                b.deleteCharAt(b.length() - 1);
                final String text = b.toString();
                event = JSONTokenImpl.numericValue(new BigDecimal(text));
            }
        }
        return event;
    }

    /**
     * type chooses whether the finished text becomes a string value or a property name. The
     * opening quote has already been consumed. An unescaped '"' ends the string, and the end of
     * the stream first raises an EOF error. For example, the input a\"b" yields a"b.
     */
    private JSONToken readString(final JSONToken.Type type, final Reader r) throws IOException
    {
        JSONToken event = null;
        final StringBuilder b = new StringBuilder();
        boolean escaped = false;
        int c = r.read();
        while (event == null && c != -1)
        {
            final char ch = (char) c;
            if (!escaped && ch == '\\')
            {
                escaped = true;
            }
            else if (escaped)
            {
                switch (ch)
                {
                case 'b':
                    b.append('\b');
                    break;

                case 'f':
                    b.append('\f');
                    break;

                case 'n':
                    b.append('\n');
                    break;

                case 'r':
                    b.append('\r');
                    break;

                case 't':
                    b.append('\t');
                    break;

                case 'u':
                    final char[] hex = new char[4];
                    final int n = Readers.read(r, hex);
                    if (n < 4)
                    {
                        throw JSONParser.error("\\u" + new String(hex), "\\unnnn where n is a hexadecimal digit");
                    }
                    final int i = Integer.parseInt(new String(hex), 16);
                    b.append((char) i);
                    break;

                case '"':
                case '/':
                case '\\':
                default:
                    // The explicit cases fall through to default, so the three escapes that stand
                    // for themselves and any unknown escape all share this check.
                    if (ch == '"' || ch == '\\' || ch == '/')
                    {
                        b.append(ch);
                    }
                    else
                    {
                        throw JSONParser.error("\\" + ch, "\\\"", "\\\\", "\\/", "\\b", "\\f", "\\n", "\\r",
                                    "\\t",
                                    "\\unnnn where n is a hexadecimal digit");
                    }
                    break;
                }
                escaped = false;
            }
            else if (ch == '"')
            {
                return type == JSONToken.Type.STRING_VALUE ? JSONTokenImpl.stringValue(b)
                        : JSONTokenImpl.propertyName(b);
            }
            else
            {
                b.append(ch);
            }
            c = r.read();
        }
        throw JSONParser.eof("\"");
    }

    private JSONToken readTrue(final Reader r) throws IOException
    {
        literalMatches(TRUE, 't', r);
        return JSONTokenImpl.trueValue();
    }

    /**
     * first is the already-read non-blank character. delimiters consumes any pending ',' or ':'
     * before dispatch, so the character examined is the value's own first character. '-' or a
     * digit starts a number, and 't', 'f' and 'n' start the literals.
     */
    private JSONToken value(final int first, final Reader r) throws IOException
    {
        JSONToken event = null;
        int c = first;
        if (c != -1)
        {
            c = delimiters(r, c);
            final char ch = (char) c;
            if (ch == '{')
            {
                event = JSONTokenImpl.startObject();
            }
            else if (ch == '[')
            {
                event = JSONTokenImpl.startArray();
            }
            else if (ch == '"')
            {
                event = readString(JSONToken.Type.STRING_VALUE, r);
            }
            else if (ch == '-' || Character.isDigit(ch))
            {
                event = readNumber(ch, r);
            }
            else if (ch == 't')
            {
                event = readTrue(r);
            }
            else if (ch == 'f')
            {
                event = readFalse(r);
            }
            else if (ch == 'n')
            {
                event = readNull(r);
            }
            else
            {
                throw valueError("" + ch);
            }
        }
        if (event == null)
        {
            throw valueError("EOF");
        }
        return event;
    }

    private IllegalStateException valueError(final CharSequence actual)
    {
        return JSONParser.error(actual, "{", "[", "\"", "number", "true", "false", "null");
    }

    /**
     * ']' is checked before value, so "[]" and a ']' after an element both close the array. Any
     * other character is handed to value, which enforces the ',' between elements.
     */
    private JSONToken valueOrEndArray(final Reader r) throws IOException
    {
        JSONToken event = null;
        int c = read(r);
        while (event == null && c != -1)
        {
            if (c == ']')
            {
                event = JSONTokenImpl.endArray();
            }
            else
            {
                event = value(c, r);
            }
        }
        if (event == null)
        {
            throw JSONParser.eof("]");
        }
        return event;
    }

    private JSONToken valueOrEndArrayOrNameOrEndObjectOrEndDocument(final Reader r)
            throws IOException
    {
        JSONToken event = null;
        if (inArray())
        {
            event = valueOrEndArray(r);
        }
        else if (inObject())
        {
            event = nameOrEndObject(r);
        }
        else
        {
            event = null;
        }
        return event;
    }

    /**
     * null before the first token and after the document ends. It selects the branch in next().
     */
    private JSONToken.Type previous = null;
    private final PushbackReader r;
    /**
     * Holds START_OBJECT or START_ARRAY for each open container, innermost on top.
     */
    private final Stack<JSONToken.Type> scope = new Stack<>();

    private final char[] PUSH_BACK = new char[1];
    private static final String FALSE = "false";
    private static final String NULL = "null";
    private static final String TRUE = "true";
}
