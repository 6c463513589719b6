/*
 * Times events by reading the clock when an event starts and again when it stops, then logs the
 * elapsed time to a {@link LogSink}. {@code start} returns an event bound to one timing point.
 * That event's {@code stop} builds a timing log message at a timing level chosen from the point's
 * level, sends it and returns the duration. Each {@code stop} call logs again, measuring from the
 * original start.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default implementation of {@link ExecutionTimerReport} that reports timings with the internal
 * messaging system.
 */
@Provides
public class LogTimerReport implements ExecutionTimerReport {

    @Inject
    public LogTimerReport(@Optional final Clock clock, @Optional final LogSink log) {
        // Both dependencies are optional for injection: a missing clock becomes the system UTC
        // clock and a missing sink becomes {@code LogSinks.timing()}.
        this.clock = clock == null ? Clock.systemUTC() : clock;
        this.log = log == null ? LogSinks.timing() : log;
    }

    @Override
    public ExecutionTimingEvent start(final TimingPoint timingPoint) {
        Objects.requireNonNull(timingPoint);
        final Instant start = clock.instant();
        return new LoggerTimingEvent(timingPoint, start);
    }

    private class LoggerTimingEvent implements ExecutionTimingEvent {

        @Override
        public Instant start() {
            return start;
        }

        @Override
        public Duration stop() {
            final Instant now = clock.instant();
            // The duration always runs from the instant captured in {@code start}, not from any
            // earlier {@code stop}.
            final Duration duration = Duration.between(start, now);

            // With FINE at 500, TIMING is 550 and FINE_TIMING is 450. A point at INFO (800) logs
            // at TIMING. Points at FINE (500) and FINEST (300) both log at FINE_TIMING, since
            // levels below FINE_TIMING keep the initial FINE_TIMING value.
            final int level = timingPoint.level().intValue();
            Level lvl = TimingLevel.FINE_TIMING;
            if (level >= TIMING) {
                lvl = TimingLevel.TIMING;
            } else if (level < TIMING && level >= FINE_TIMING) {
                lvl = TimingLevel.FINE_TIMING;
            }
            final LogMessage.Builder lr = LogMessage.builder()
                                                          .level(lvl)
                                                          .timingEvent(timingPoint().name(), start, duration);
            log.log(lr);

            return duration;
        }

        @Override
        public TimingPoint timingPoint() {
            return timingPoint;
        }

        private LoggerTimingEvent(final TimingPoint timingPoint, final Instant start) {
            Objects.requireNonNull(timingPoint);
            this.timingPoint = timingPoint;
            this.start = start;
        }

        private final Instant start;
        private final TimingPoint timingPoint;

    }

    private static final int FINE_TIMING = TimingLevel.FINE_TIMING.intValue();
    private static final int TIMING = TimingLevel.TIMING.intValue();

    private final Clock clock;
    private final LogSink log;

}
