package oracle.dbtools.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide an exception for a JSON parser based on a mismatched token type.
 */
public class JSONParserException extends IllegalStateException
{
    /**
     * actual must not be null: its toString() is called once the message has been built.
     */
    JSONParserException(CharSequence actual, final CharSequence... expected)
    {
        super(message(actual, expected));
        this.actual = actual.toString();
        this.expected = new ArrayList<String>(expected.length);
        for (int i = 0; i < expected.length; i++)
        {
            // String.valueOf turns a null expected entry into "null" instead of failing.
            this.expected.add(String.valueOf(expected[i]));
        }
    }

    /**
     * Method to return the actual token found, this could be "EOF" if the stream ended unexpectedly.
     *
     * @return the actual token
     */
    public String actualToken()
    {
        return actual;
    }

    /**
     * Method to return the expected tokens found at this point.
     *
     * @return the expected tokens.
     */
    public List<String> expectedTokens()
    {
        return expected;
    }

    private static String message(CharSequence actual, final CharSequence... expected)
    {
        // For example, actual "x" with expected "{" and "[" gives: Expected one of: <<{,[>> but
        // got: <<x>>
        final StringBuilder b = new StringBuilder("Expected one of: <<");
        for (int i = 0; i < expected.length; i++)
        {
            b.append(expected[i]);
            if (i < expected.length - 1)
            {
                b.append(",");
            }
        }
        b.append(">> but got: <<");
        b.append(actual);
        b.append(">>");
        return b.toString();
    }

    private final String actual;
    private final List<String> expected;
    private static final long serialVersionUID = -1073254390852901819L;
}
