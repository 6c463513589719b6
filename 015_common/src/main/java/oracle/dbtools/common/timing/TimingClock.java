package oracle.dbtools.common.timing;

import java.time.Instant;

/**
 * Minimal clock abstraction. Only instant() must be implemented.
 */
public interface TimingClock {

    /**
     * Return the number of milliseconds since the epoch.
     *
     * @return the time in milliseconds
     */
    default long now() {
        // Truncates the instant to whole milliseconds.
        return instant().toEpochMilli();
    }

    /**
     * Return the time represented by this clock.
     *
     * @return the instant in time
     */
    Instant instant();

}
