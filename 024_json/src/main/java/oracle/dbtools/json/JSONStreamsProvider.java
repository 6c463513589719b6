/*
 * Acts as the factory for JSON readers and writers. Text, byte streams and Readables all end up in
 * a JSONReaderImpl. Byte streams are decoded, and output streams encoded, with
 * Text.defaultCharset. inputStream goes the other way, turning a token iterator back into bytes:
 * JSONChunker renders tokens through a JSONWriterImpl and ChunkedInputStream serves the resulting
 * chunks.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import javax.inject.Inject;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Provide methods to read JSON text streams and to link with the DI service in a suite.
 */
@Provides
public class JSONStreamsProvider implements JSONStreams
{
    @Inject
    public JSONStreamsProvider()
    {
    }

    public InputStream inputStream(final Iterator<JSONToken> reader)
    {
        return new ChunkedInputStream(new JSONChunker(reader));
    }

    @Override
    public JSONReader jsonReader(final CharSequence text)
    {
        return jsonReader(oracle.dbtools.common.util.Readers.reader(text));
    }

    @Override
    public JSONReader jsonReader(final InputStream stream)
    {
        return jsonReader(new InputStreamReader(stream, Text.defaultCharset()));
    }

    @Override
    public JSONReader jsonReader(final Readable stream)
    {
        return new JSONReaderImpl(stream);
    }

    @Override
    public JSONWriter jsonWriter(final Appendable stream)
    {
        return new JSONWriterImpl(stream);
    }

    @Override
    public JSONWriter jsonWriter(final OutputStream stream)
    {
        return jsonWriter(new OutputStreamWriter(stream, Text.defaultCharset()));
    }

    private static final class JSONChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker
    {
        /**
         * The writer appends into text, which advance drains after each token, so the builder
         * holds at most one token's output.
         */
        public JSONChunker(final Iterator<JSONToken> json)
        {
            this.json = json;
            this.text = new StringBuilder();
            this.writer = new JSONWriterImpl(text);
        }

        /**
         * Closes the source token iterator through Closeables.close.
         */
        public void close() throws IOException
        {
            Closeables.close(json);
        }

        /**
         * Pulls tokens until one renders to a non-empty chunk or the tokens run out. On exhaustion
         * the result is null if no token was read during this call. Otherwise it is the empty
         * array left by the last token.
         */
        @Override
        protected byte[] advance()
        {
            try
            {
                byte[] chunk = null;
                boolean empty = true;
                boolean more = true;
                while (empty && more)
                {
                    if (json.hasNext())
                    {
                        final JSONToken token = json.next();
                        writer.append(token);
                        // The text is encoded and the builder cleared right away, so the next
                        // token's output starts empty.
                        chunk = text.toString().getBytes(Text.defaultCharset());
                        text.delete(0, text.length());
                        empty = chunk.length == 0;
                    }
                    else
                    {
                        more = false;
                    }
                }
                return chunk;
            }
            catch (final RuntimeException e)
            {
                throw e;
            }
        }

        private final StringBuilder text;
        private final JSONWriter writer;
        private final Iterator<JSONToken> json;
    }
}
