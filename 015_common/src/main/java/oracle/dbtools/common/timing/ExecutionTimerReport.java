package oracle.dbtools.common.timing;

/**
 * Receives the timed events of {@link ExecutionTimer}s.
 */
public interface ExecutionTimerReport {

    /**
     * Note the start of an event at the given timing point.
     *
     * @return the event, to be stopped when it ends
     */
    ExecutionTimingEvent start(TimingPoint timingPoint);

}
