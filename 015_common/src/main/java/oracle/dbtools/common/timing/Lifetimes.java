package oracle.dbtools.common.timing;

import oracle.dbtools.common.util.TimeDuration;

/**
 * Creates {@link Lifetime}s.
 */
public interface Lifetimes {

    /**
     * A lifetime whose duration is the configured value of {@code propName}, or
     * {@code defaultDuration} when not configured.
     */
    Lifetime lifetime(String propName, TimeDuration defaultDuration);

    /**
     * A lifetime of the given duration, which is not read from configuration.
     */
    Lifetime lifetime(TimeDuration duration);

}
