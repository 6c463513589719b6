/*
 * Adapts any Readable into a Reader and feeds it to a JSONParserImpl. Each advance() returns the
 * parser's next token. close() closes the stream passed in, but only when it is Closeable.
 */
package oracle.dbtools.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * JSON event reader. This is an event stream reader that processes the input text in sequential
 * order to produce a stream of JSON events.
 */
public class JSONReaderImpl extends AbstractIterator<JSONToken> implements JSONReader
{
    public JSONReaderImpl(final Readable stream)
    {
        this.stream = stream;
        parser = new JSONParserImpl(reader(stream));
    }

    public void close() throws IOException
    {
        if (stream instanceof Closeable)
        {
            ((Closeable) stream).close();
        }
    }

    @Override
    protected JSONToken advance()
    {
        return parser.next();
    }

    /**
     * A Reader is used directly. Any other Readable is wrapped so that the parser's PushbackReader
     * can sit on top of it.
     */
    private Reader reader(final Readable stream)
    {
        if (stream instanceof Reader)
        {
            return (Reader) stream;
        }
        return new ReadableReader(stream);
    }

    private static final class ReadableReader extends Reader
    {
        private ReadableReader(final Readable stream)
        {
            this.stream = stream;
        }

        @Override
        public void close() throws IOException
        {
            if (stream instanceof Closeable)
            {
                ((Closeable) stream).close();
            }
        }

        @Override
        public int read(final char[] cbuf, final int off, final int len) throws IOException
        {
            // The CharBuffer writes straight into the caller's array range, and the Readable's
            // return value, a count or -1 at the end, is passed through.
            final CharBuffer buf = CharBuffer.wrap(cbuf, off, len);
            return stream.read(buf);
        }

        private final Readable stream;
    }

    private final JSONParserImpl parser;
    private final Readable stream;
}
