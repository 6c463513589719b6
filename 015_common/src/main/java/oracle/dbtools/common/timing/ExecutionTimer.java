package oracle.dbtools.common.timing;

/**
 * Times executions of one {@link TimingPoint}.
 */
public interface ExecutionTimer {

    /**
     * The point every timing started by this timer is reported for.
     */
    TimingPoint timingPoint();

    /**
     * Start timing one execution.
     *
     * @return the running measurement, stopped when the execution ends
     */
    ExecutionTiming start();

}
