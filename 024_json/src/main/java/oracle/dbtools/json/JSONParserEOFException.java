package oracle.dbtools.json;

/**
 * Provide a specialised exception for a JSON parser when the stream ends unexpectedly. This is used
 * in preference to a more generic stream IO exception as the nature of the underlying stream e.g.
 * file, network and so on is unimportant.
 */
public class JSONParserEOFException extends JSONParserException
{
    /**
     * Reports "EOF" as the actual token, which callers can test through actualToken().
     */
    public JSONParserEOFException(final CharSequence... expected)
    {
        super("EOF", expected);
    }

    private static final long serialVersionUID = -7276903328423465593L;
}
