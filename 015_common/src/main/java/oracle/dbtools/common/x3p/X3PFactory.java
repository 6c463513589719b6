package oracle.dbtools.common.x3p;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.x3p.impl.Event;
import oracle.dbtools.common.x3p.impl.X3PReaderImpl;
import oracle.dbtools.common.x3p.impl.X3PWriter;

/**
 * Makes X3P readers of XML documents, and XML documents of X3P event streams.
 */
public abstract class X3PFactory {

    private X3PFactory() {
        // Utility class
    }

    /**
     * A reader of the XML document in the stream; the caller closes the stream.
     *
     * @param filters given each event before the handler
     */
    public static X3PReader newReader(final InputStream content, final X3PFilter... filters) {
        // Filters see each event in the order given, before the handler does.
        return X3PReaderImpl.read(content, filters);
    }

    /**
     * The events as an XML document, written with the default options.
     */
    public static InputStream newStream(final Iterator<Event> events) {
        return newStream(events, X3PWriterOptions.DEFAULT);
    }

    /**
     * The events as an XML document (UTF-8).
     */
    public static InputStream newStream(final Iterator<Event> events, final X3PWriterOptions options) {
        // The whole document is written into memory as bytes before the stream is returned, so its
        // size is bounded by the heap.
        return new ByteArrayInputStream(X3PWriter.write(events, options));
    }
}
