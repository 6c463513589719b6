/*
 * Exposes the JSON produced from an X3P reader as an InputStream that is filled one chunk at a
 * time. Each chunk request advances the reader, lets XMLToJSONWriter render the events it receives
 * as handler, and hands back whatever bytes the writer has buffered. Closing the chunker closes
 * the reader.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.web.WebException;

class XMLToJSONStream extends ChunkedInputStream {

    XMLToJSONStream(X3PReader reader, String docBase, JSONProfile profile) {
        super(chunker(reader, docBase, profile));
    }

    private static Chunker chunker(X3PReader reader, String docBase, JSONProfile profile) {
        return new JSONChunker(reader, docBase, profile);
    }

    private static class JSONChunker extends AbstractIterator<byte[]> implements Chunker {

        JSONChunker(final X3PReader reader, final String docBase, JSONProfile profile) {
            // A document base is required because the writer resolves rewritten href values
            // against it.
            if(docBase == null) throw new IllegalArgumentException("docBase cannot be null");
            this.reader = reader;
            this.writer = new XMLToJSONWriter(docBase,profile);
            this.reader.setHandler(writer);
        }

        @Override
        public byte[] advance() {
            try {
                byte[] chunk = null;
                boolean empty = true;
                boolean more = true;
                // Keeps advancing the reader until the writer has buffered output or the reader is
                // exhausted. It returns null if no bytes were produced at all. The writer's buffer
                // is reset after each chunk is taken, so every chunk holds only new output.
                while(empty && more) {
                    more = this.reader.next();
                    byte[] written = this.writer.bytes();
                    empty = written.length == 0;
                    if(!empty) {
                        chunk = this.writer.bytes();
                        this.writer.reset();
                    }
                }
                return chunk;
            } catch (IOException e) {
                throw WebException.internalError(e);
            }
        }
        
        public void close() throws IOException {
            this.reader.close();
        }

        private final X3PReader reader;
        private final XMLToJSONWriter writer;
    }
}
