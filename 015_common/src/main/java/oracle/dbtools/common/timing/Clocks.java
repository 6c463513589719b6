/*
 * Adapts between {@link java.time.Clock} and the project's {@link TimingClock} in both directions.
 * {@code asTimingClock} and {@code asClock} each wrap the given clock and read the time from it on
 * every call, and both adaptors work in the UTC zone.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Utilities for adapting from different clock types.
 */
public abstract class Clocks {

    private Clocks() {
        // Utility class
    }

    /**
     * Return the system clock reporting times in the UTC time zone.
     */
    public static Clock defaultClock() {
        return Clock.systemUTC();
    }

    public static TimingClock asTimingClock(final Clock clock) {
        return new ClockAdaptor(clock);
    }

    public static Clock asClock(final TimingClock clock) {
        return new TimingClockAdaptor(clock);
    }

    public static class ClockAdaptor implements TimingClock {

        private final Clock clock;

        protected ClockAdaptor(final Clock clock) {
            // The wrapped clock is rezoned to UTC; {@code millis()} and {@code instant()} do not
            // depend on the zone, so readings are the same instant as the source clock.
            this.clock = clock.withZone(ZoneOffset.UTC);
        }

        @Override
        public long now() {
            return clock.millis();
        }

        @Override
        public Instant instant() {
            return clock.instant();
        }

    }

    public static final class TimingClockAdaptor extends Clock {

        private final TimingClock clock;

        TimingClockAdaptor(final TimingClock clock) {
            this.clock = clock;
        }

        @Override
        public Clock withZone(final ZoneId zone) {
            return null;
        }

        @Override
        public Instant instant() {
            return clock.instant();
        }

        @Override
        public ZoneId getZone() {
            // The zone is fixed at UTC whatever the wrapped {@link TimingClock} is, and {@code
            // millis()} falls back to {@code Clock}'s default of {@code instant().toEpochMilli()}.
            return ZoneOffset.UTC;
        }

    }

}
