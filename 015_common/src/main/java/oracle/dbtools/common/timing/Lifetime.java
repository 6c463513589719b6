package oracle.dbtools.common.timing;

import oracle.dbtools.common.util.TimeDuration;

/**
 * A span of time starting at its creation (or last reset).
 */
public interface Lifetime extends Comparable<Lifetime> {

    /**
     * @return the start, in milliseconds since the epoch
     */
    long created();

    /**
     * The length of the span from created() to expires().
     */
    TimeDuration duration();

    /**
     * @return true once the duration has passed since the start
     */
    boolean exceeded();

    /**
     * @return the end, in milliseconds since the epoch
     */
    long expires();

    /**
     * Start the lifetime again from now.
     */
    void reset();

}
