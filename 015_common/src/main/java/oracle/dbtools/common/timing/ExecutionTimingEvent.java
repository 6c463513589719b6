package oracle.dbtools.common.timing;

import java.time.Duration;
import java.time.Instant;

/**
 * A started event tracked by an ExecutionTimerReport.
 */
public interface ExecutionTimingEvent {
    /**
     * The timing point for this event.
     *
     * @return the timing point
     */
    TimingPoint timingPoint();

    /**
     * Return the start time for the reported event.
     *
     * @return the start time
     */
    Instant start();

    /**
     * Report the event as having ended and report the total elapsed time.
     *
     * @return the total elapsed time
     */
    Duration stop();

}
