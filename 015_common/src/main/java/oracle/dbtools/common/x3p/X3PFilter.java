package oracle.dbtools.common.x3p;

import oracle.dbtools.common.x3p.impl.Event;

/**
 * Sees every event an {@link X3PReader} reads, before the reader's handler does, with the path of
 * the element it belongs to.
 */
public interface X3PFilter {

    /**
     * Handed to filters with each event; it stands for the stream being read.
     */
    interface Mutator {
    }

    /**
     * @param event the event read
     * @param path the path of the element started, ended, or holding the characters
     */
    void filter(Event event, X3PPath path, Mutator mutator);
}
