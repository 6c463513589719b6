/*
 * Binds one {@link TimingPoint} to an {@link ExecutionTimerReport} and hands out a fresh {@link
 * ExecutionTiming} per {@code start()} call. Each timing wraps the event returned by {@code
 * report.start}. It forwards {@code startTime} and {@code stop} to that event and keeps the last
 * stopped duration for its {@code toString}. Both constructor arguments must be non-null or
 * construction throws {@link NullPointerException}.
 */
package oracle.dbtools.common.timing;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Internal implementation of {@link ExecutionTimer}.
 */
public class ExecutionTimerImpl implements ExecutionTimer {

    @Override
    public TimingPoint timingPoint() {
        return timingPoint;
    }

    @Override
    public ExecutionTiming start() {
        // Every call starts a separate event, so concurrent or nested timings of the same point do
        // not share state.
        return new ExecutionTimingImpl(report.start(timingPoint));
    }

    ExecutionTimerImpl(final ExecutionTimerReport report, final TimingPoint timingPoint) {
        Objects.requireNonNull(report);
        Objects.requireNonNull(timingPoint);
        this.report = report;
        this.timingPoint = timingPoint;
    }

    private class ExecutionTimingImpl implements ExecutionTiming {

        ExecutionTimingImpl(final ExecutionTimingEvent event) {
            this.event = event;
        }

        @Override
        public Instant startTime() {
            return event.start();
        }

        @Override
        public Duration stop() {
            // Each call delegates to the event again and overwrites the cached duration with
            // whatever that call returns.
            duration = event.stop();
            return duration;
        }

        @Override
        public ExecutionTimer timer() {
            return ExecutionTimerImpl.this;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append(timingPoint);
            builder.append(", ");
            builder.append(startTime().toString());
            // Before {@code stop} the text has only the point and start, for example {@code [p,
            // <start>]}; after stopping with 42 ms it becomes {@code [p, <start>, 42ms]}.
            if (duration != null) {
                builder.append(", ");
                builder.append(duration.toMillis());
                builder.append("ms");
            }
            builder.append("]");
            return builder.toString();
        }

        private Duration duration;
        private final ExecutionTimingEvent event;

    }

    private final ExecutionTimerReport report;
    private final TimingPoint timingPoint;

}
