package oracle.dbtools.common.timing;

/**
 * Creates {@link ExecutionTimer}s reporting to one {@link ExecutionTimerReport}.
 */
public interface ExecutionTimers {

    /**
     * Builds timers; report() names where their events are sent.
     */
    interface Builder {
        ExecutionTimers build();

        Builder report(ExecutionTimerReport report);
    }

    Builder modify();

    ExecutionTimerReport report();

    ExecutionTimer timer(TimingPoint timingPoint);

}
