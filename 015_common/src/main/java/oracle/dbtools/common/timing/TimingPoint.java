/*
 * Immutable pair of a logging level and a name, both required non-null. Equality and hash cover
 * both, so two points with the same level and name are interchangeable. modify() starts a builder
 * copied from an existing point; only the name can be changed there, and build() always makes a
 * new point.
 */
package oracle.dbtools.common.timing;

import java.util.Objects;
import java.util.logging.Level;

/**
 * A named point in the code whose execution is timed, with the level its timings are reported at.
 */
public class TimingPoint {

    /**
     * Builds a timing point from an existing one.
     */
    public static final class Builder {

        private Builder(final TimingPoint existing) {
            this.level = existing.level;
            this.name = existing.name;
        }

        public TimingPoint build() {
            return new TimingPoint(level, name);
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Fixed at the existing point's level, so a modified point keeps the level of the one it
         * came from.
         */
        private final Level level;
        private String name;
    }

    public TimingPoint(final Level level, final String name) {
        // With both fields non-null, equals, hashCode and toString need no null checks.
        this.level = Objects.requireNonNull(level);
        this.name = Objects.requireNonNull(name);
    }

    public Builder modify() {
        return new Builder(this);
    }

    public Level level() {
        return level;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimingPoint)) {
            return false;
        }
        final TimingPoint other = (TimingPoint) obj;
        return level.equals(other.level) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, name);
    }

    @Override
    public String toString() {
        // Level name, a space, then the point's name.
        return level.getName() + " " + name;
    }

    public static final Level TIMING = TimingLevel.TIMING;
    public static final Level FINE_TIMING = TimingLevel.FINE_TIMING;

    private final Level level;
    private final String name;

}
