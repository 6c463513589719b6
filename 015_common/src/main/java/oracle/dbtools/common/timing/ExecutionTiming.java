package oracle.dbtools.common.timing;

import java.time.Duration;
import java.time.Instant;

/**
 * One running measurement created by ExecutionTimer.start().
 */
public interface ExecutionTiming {

    /**
     * Return the timer owning this timing data.
     *
     * @return the timer
     */
    ExecutionTimer timer();

    /**
     * Return the start time for the reported event.
     *
     * @return the start time
     */
    Instant startTime();

    /**
     * Indicate that the event reported by the timer has ended and note the elapsed time.
     *
     * @return the elapsed time
     */
    Duration stop();

}
