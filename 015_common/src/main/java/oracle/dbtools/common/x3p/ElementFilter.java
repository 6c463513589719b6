/*
 * Reports each element whose path is among the given paths, once it ends, with its start
 * attributes and the text directly inside it. A stack holds one entry per open element, so nested
 * selected elements each gather their own text, and text inside a child goes to that child's entry
 * rather than its parent's.
 */
package oracle.dbtools.common.x3p;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import oracle.dbtools.common.x3p.impl.Event;

/**
 * Calls {@link #element} when an element at one of the paths ends, with its attributes and the
 * text directly inside it.
 */
public class ElementFilter implements X3PFilter {

    public ElementFilter(final X3PPath[] paths) {
        this.paths = Arrays.asList(paths.clone());
    }

    @Override
    public final void filter(final Event event, final X3PPath path, final Mutator mutator) {
        switch (event.type()) {
        case START_ELEMENT:
            // Unselected elements still push the shared NOT_SELECTED marker, so each END_ELEMENT
            // pops the entry of its own START_ELEMENT.
            open.push(paths.contains(path) ? new Open(event.attributes()) : NOT_SELECTED);
            break;
        case CHARACTERS:
            if (!open.isEmpty() && open.peek() != NOT_SELECTED) {
                open.peek().text.append(event.text());
            }
            break;
        case END_ELEMENT:
            // An end with no open entry, such as one arriving before any start, is ignored.
            if (!open.isEmpty()) {
                final Open element = open.pop();
                if (element != NOT_SELECTED) {
                    element(path, element.attributes, element.text.toString(), mutator);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * A selected element ends.
     */
    protected void element(final X3PPath path, final X3PAttributes atts, final String text, final Mutator mutator) {
    }

    private static final class Open {
        Open(final X3PAttributes attributes) {
            this.attributes = attributes;
        }

        final X3PAttributes attributes;
        final StringBuilder text = new StringBuilder();
    }

    private static final Open NOT_SELECTED = new Open(null);

    private final Deque<Open> open = new ArrayDeque<>();
    private final List<X3PPath> paths;
}
