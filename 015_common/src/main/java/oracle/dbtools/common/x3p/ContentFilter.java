package oracle.dbtools.common.x3p;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.x3p.impl.Event;

/**
 * Collects each element at one of the paths, with all it contains, and when it ends hands it over
 * as an XML document written with the options given.
 */
public class ContentFilter implements X3PFilter {

    public ContentFilter(final X3PWriterOptions options, final X3PPath[] paths) {
        this.options = options;
        // The array is copied, so later changes by the caller do not alter the paths.
        this.paths = Arrays.asList(paths.clone());
    }

    @Override
    public final void filter(final Event event, final X3PPath path, final Mutator mutator) {
        // Null means no selected element is open. An element at a selected path inside one being
        // collected is collected as part of it, not on its own.
        if (collected == null) {
            if (event.type() == Event.Type.START_ELEMENT && paths.contains(path)) {
                collected = new ArrayList<>();
                depth = 0;
                startContent(path, event.attributes());
            } else {
                return;
            }
        }
        collected.add(event);
        // Depth counts open elements from the selected one; reaching 0 at an end element completes
        // it.
        if (event.type() == Event.Type.START_ELEMENT) {
            ++depth;
        } else if (event.type() == Event.Type.END_ELEMENT && --depth == 0) {
            final List<Event> events = collected;
            // Cleared before handing over, so the next selected element starts a new list. If the
            // stream ends first, content is never called.
            collected = null;
            content(X3PFactory.newStream(events.iterator(), options));
        }
    }

    /**
     * The collected element, as an XML document.
     */
    protected void content(final InputStream content) {
    }

    /**
     * A selected element starts.
     */
    protected void startContent(final X3PPath path, final X3PAttributes atts) {
    }

    private List<Event> collected;
    private int depth;
    private final X3PWriterOptions options;
    private final List<X3PPath> paths;
}
