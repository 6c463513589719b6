package oracle.dbtools.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * JSON String parser. This is an event stream parser that processes the input text in
 * sequential order to produce a JSON document.
 * <p>
 * The following JSON grammar describes the order of traversal followed by the parser.
 *
 * <ul>
 * <li>object ::= {[pair(name-separator)][, pair]*}</li>
 * <li>pair ::= name-value</li>
 * <li>name-value ::= json-value</li>
 * <li>array ::= [ [value][,value]* ]</li>
 * <li>value ::= object|array|string|number|true|false|null</li>
 * </ul>
 */
public abstract class JSONParser
{
    /**
     * Create an EOF stream parse exception.
     *
     * @param expected list of expected tokens
     * @return a JSONParserException with an EOF message token
     */
    public static JSONParserEOFException eof(CharSequence... expected)
    {
        // The exception is returned, not thrown, so callers write "throw JSONParser.eof(...)". Its
        // actual token is the literal text "EOF".
        return new JSONParserEOFException(expected);
    }

    /**
     * Create a JSON stream parse exception.
     *
     * @param actual the actual token encountered
     * @param expected list of expected tokens
     * @return a JSONParserException
     */
    public static JSONParserException error(CharSequence actual, CharSequence... expected)
    {
        // Returned rather than thrown, so the caller's throw statement keeps control flow visible
        // to the compiler.
        return new JSONParserException(actual, expected);
    }

    /**
     * Read JSON content from an input stream.
     *
     * @param content The input stream.
     * @return The parsed JSON content.
     *
     * @throws IOException If there are errors reading from the input stream.
     * @see #read(java.io.Reader)
     */
    public static Iterator<JSONToken> read(final InputStream content) throws IOException
    {
        // Wraps the bytes with Text.reader and delegates to the Reader overload.
        return read(Text.reader(content));
    }

    /**
     * Read JSON content from a reader.
     *
     * @param content The JSON reader.
     * @return The stream of JSON tokens read from the content.
     *
     * @throws IOException If there are errors reading from the reader.
     */
    public static Iterator<JSONToken> read(final Reader content) throws IOException
    {
        // The returned iterator parses lazily, one token per call, so syntax errors surface during
        // iteration rather than here.
        return new JSONStreamsProvider().jsonReader(content);
    }
}
