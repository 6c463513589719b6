package oracle.dbtools.common.x3p;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.x3p.impl.Event;

/**
 * Calls {@link #startElement} and {@link #endElement} for the elements the selector picks: it is
 * asked about each element as an {@link X3PElement}.
 */
public class MatchFilter implements X3PFilter {

    public MatchFilter(final Selector<X3PSelector> selector) {
        this.selector = selector;
    }

    @Override
    public final void filter(final Event event, final X3PPath path, final Mutator mutator) {
        switch (event.type()) {
        case START_ELEMENT:
            // A null or FALSE answer from the selector counts as no match; Boolean.TRUE.equals
            // avoids unboxing a null.
            final boolean match = Boolean.TRUE.equals(selector.apply(new X3PElement(path, event.attributes())));
            // Every start pushes its answer, matched or not, so each end pops the answer of its
            // own start, however deeply elements nest.
            matched.push(match);
            if (match) {
                startElement(path, event.attributes(), mutator);
            }
            break;
        case END_ELEMENT:
            // An end with no start seen leaves the stack alone and calls nothing.
            if (!matched.isEmpty() && matched.pop()) {
                endElement(path, mutator);
            }
            break;
        default:
            break;
        }
    }

    /**
     * A selected element ends.
     */
    protected void endElement(final X3PPath path, final Mutator mutator) {
    }

    /**
     * A selected element starts.
     */
    protected void startElement(final X3PPath path, final X3PAttributes atts, final Mutator mutator) {
    }

    private final Deque<Boolean> matched = new ArrayDeque<>();
    private final Selector<X3PSelector> selector;
}
