/*
 * Supplies {@link ExecutionTimer}s that all report through one injected {@link
 * ExecutionTimerReport}. {@code timer} creates a new timer per call, while {@code modify} returns
 * a builder seeded with the current report. That builder produces a separate provider and leaves
 * the original unchanged.
 */
package oracle.dbtools.common.timing;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ExecutionTimersProvider implements ExecutionTimers {

    @Override
    public ExecutionTimers.Builder modify() {
        return new ExecutionTimersProvider.Builder(this);
    }

    @Override
    public ExecutionTimerReport report() {
        return report;
    }

    @Override
    public ExecutionTimer timer(final TimingPoint timingPoint) {
        // A null timing point or a null report makes the timer constructor throw {@link
        // NullPointerException}.
        return new ExecutionTimerImpl(report, timingPoint);
    }

    @Inject
    protected ExecutionTimersProvider(final ExecutionTimerReport report) {
        this.report = report;
    }

    private static final class Builder implements ExecutionTimers.Builder {

        public Builder(final ExecutionTimersProvider existing) {
            report = existing.report;
        }

        @Override
        public ExecutionTimersProvider build() {
            // Builds from whatever report was last set, which is the existing provider's report if
            // {@code report(...)} was never called.
            return new ExecutionTimersProvider(report);
        }

        @Override
        public ExecutionTimersProvider.Builder report(final ExecutionTimerReport report) {
            this.report = report;
            return this;
        }

        private ExecutionTimerReport report;

    }

    private final ExecutionTimerReport report;

}
