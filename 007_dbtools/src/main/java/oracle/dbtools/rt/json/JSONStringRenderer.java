/*
 * Collects rendered JSON in memory: every renderer call is forwarded to a JSONFormatter that
 * writes into a private StringBuilder. toString and size read that buffer, and reset empties it so
 * one instance can render again.
 */
package oracle.dbtools.rt.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.StringBuilders;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONRenderer;

/**
 * Render JSON as Java String ... cheaply.
 */
public class JSONStringRenderer implements JSONRenderer, Closeable {

    /**
     * Only a starting capacity. The builder grows as more JSON is written.
     */
    private final StringBuilder text;
    private final JSONFormatter w;

    public JSONStringRenderer(int capacity) {
        this.text = new StringBuilder(capacity);
        // The formatter writes into the same builder that toString and size read.
        this.w = new JSONFormatter(text);
    }

    @Override
    public void close() throws IOException {
        w.close();
    }

    @Override
    public void end() {
        w.end();
    }

    @Override
    public void endArray() {
        w.endArray();
    }

    @Override
    public void flush(boolean endOfStream) {
        w.flush(endOfStream);
    }

    @Override
    public void name(QName name) {
        w.name(name);
    }

    @Override
    public void property(QName name, CharSequence value) {
        w.property(name, value);
    }

    public void reset() {
        // Only the text buffer is emptied. The formatter object itself is kept.
        StringBuilders.reset(text);
    }

    public int size() {
        // The length counts characters in the buffer, not encoded bytes.
        return text.length();
    }

    @Override
    public void start() {
        w.start();
    }

    @Override
    public void startArray() {
        w.startArray();
    }

    @Override
    public void text(CharSequence text) {
        w.text(text);
    }

    @Override
    public String toString() {
        return text.toString();
    }

    @Override
    public void value(Boolean value) {
        w.value(value);
    }

    @Override
    public void value(CharSequence value) {
        w.value(value);
    }

    @Override
    public void value(Number value) {
        w.value(value);
    }

    @Override
    public void value(Reader value) {
        w.value(value);
    }
}
