/*
 * Tracks a start instant taken from a {@link Clock} plus a fixed {@link TimeDuration}, answering
 * whether that span has passed and when it ends. {@code reset} moves the start to the clock's
 * current instant, so the same object can be reused for a new period. Ordering, equality and
 * hashing all depend on the start and the duration, never on the clock.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

import oracle.dbtools.common.util.TimeDuration;

public class LifetimeImpl implements Lifetime {

    public LifetimeImpl(final Clock clock, final TimeDuration duration) {
        this.created = clock.instant();
        this.duration = duration;
        this.clock = clock;
    }

    @Override
    public int compareTo(final Lifetime o) {
        // Compares start times in epoch milliseconds first; for example, starts of 1000 and 2000
        // give -1. Only equal starts fall through to comparing durations.
        final long diff = created() - o.created();
        if (diff < 0) {
            return -1;
        } else if (diff == 0) {
            return duration().compareTo(o.duration());
        } else {
            return 1;
        }
    }

    @Override
    public long created() {
        return created.toEpochMilli();
    }

    @Override
    public TimeDuration duration() {
        return duration;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LifetimeImpl other = (LifetimeImpl) obj;
        return Objects.equals(created, other.created) && Objects.equals(duration, other.duration);
    }

    @Override
    public boolean exceeded() {
        final Instant now = clock.instant();
        return duration.exceeded(created, now);
    }

    @Override
    public long expires() {
        // Adds the duration to the start instant, so a start of 1000 ms with a 500 ms duration
        // expires at 1500 ms.
        final Instant expires = created.plus(duration());
        return expires.toEpochMilli();
    }

    @Override
    public int hashCode() {
        return Objects.hash(created, duration);
    }

    @Override
    public void reset() {
        // {@code created} is volatile, so a thread calling {@code exceeded} or {@code expires}
        // after a reset sees the new start.
        created = clock.instant();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("LifetimeImpl [created=");
        builder.append(created);
        builder.append(", duration=");
        builder.append(duration);
        builder.append("]");
        return builder.toString();
    }

    private final transient Clock clock;
    private volatile Instant created;
    private final TimeDuration duration;

}
