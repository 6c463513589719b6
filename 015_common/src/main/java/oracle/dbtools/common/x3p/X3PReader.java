package oracle.dbtools.common.x3p;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads an XML document one event at a time, passing each to its filters and then its handler.
 */
public interface X3PReader extends Closeable {

    X3PHandler getHandler();

    /**
     * In X3PReaderImpl the handler is read on each next(), so a new one hears only events read
     * after it is set.
     */
    void setHandler(X3PHandler handler);

    /**
     * Read the next event.
     *
     * @return false once the document has been read
     */
    boolean next() throws IOException;
}
