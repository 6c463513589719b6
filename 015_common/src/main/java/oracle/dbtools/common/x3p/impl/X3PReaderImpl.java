/*
 * Drives a pull-style read: each call to next takes one event, updates the current element path,
 * shows the event and a snapshot of that path to each filter in turn, and then dispatches it to
 * the handler. The path includes the element itself on its start and end events, and the enclosing
 * element for events in between.
 */
package oracle.dbtools.common.x3p.impl;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PFilter;
import oracle.dbtools.common.x3p.X3PHandler;
import oracle.dbtools.common.x3p.X3PHandlerAdaptor;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PReader;

/**
 * Reads the events of a document from an event iterator, keeping track of the element path for
 * the filters.
 */
public final class X3PReaderImpl implements X3PReader, X3PFilter.Mutator {

    public X3PReaderImpl(final Iterator<Event> events, final X3PFilter... filters) {
        this.events = events;
        // Cloned so later changes to the caller's array do not alter the filter list.
        this.filters = Arrays.asList(filters.clone());
    }

    /**
     * A reader of the XML document in the stream.
     */
    public static X3PReader read(final InputStream content, final X3PFilter... filters) {
        final StAXEventIterator events = new StAXEventIterator(content);
        return new X3PReaderImpl(events, filters);
    }

    @Override
    public X3PHandler getHandler() {
        return handler;
    }

    @Override
    public void setHandler(final X3PHandler handler) {
        // Null falls back to the do-nothing handler, so next can always dispatch.
        this.handler = handler == null ? NO_HANDLER : handler;
    }

    @Override
    public boolean next() throws IOException {
        if (!events.hasNext()) {
            return false;
        }
        final Event event = events.next();
        if (event.type() == Event.Type.START_ELEMENT) {
            path.add(event.name());
        }
        // A fresh copy per event, so a filter that keeps it is unaffected by later pushes and
        // pops.
        final X3PPath current = new X3PPath(path);
        for (final X3PFilter filter : filters) {
            filter.filter(event, current, this);
        }
        event.dispatch(handler);
        // Popped only after filters and handler saw the end with the element's own path; the empty
        // check skips an unmatched end.
        if (event.type() == Event.Type.END_ELEMENT && !path.isEmpty()) {
            path.remove(path.size() - 1);
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        if (events instanceof Closeable) {
            ((Closeable) events).close();
        }
    }

    private static final X3PHandler NO_HANDLER = new X3PHandlerAdaptor();

    private final Iterator<Event> events;
    private final List<X3PFilter> filters;
    private X3PHandler handler = NO_HANDLER;
    private final List<QName> path = new ArrayList<>();
}
