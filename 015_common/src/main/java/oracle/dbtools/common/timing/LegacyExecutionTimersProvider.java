package oracle.dbtools.common.timing;

import java.time.Clock;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.service.model.Service;

/**
 * Legacy timers that write events to the internal logger directly.
 * <p>
 * Do not use this for new code.
 * </p>
 */
@Service
public class LegacyExecutionTimersProvider extends ExecutionTimersProvider implements ExecutionTimers {

    public LegacyExecutionTimersProvider() {
        super(LOGGER);
    }

    /**
     * One shared report for all instances, writing to the fallback log with the UTC system clock.
     */
    private static final ExecutionTimerReport LOGGER = new LogTimerReport(Clock.systemUTC(), FallbackLog.sink());

}
