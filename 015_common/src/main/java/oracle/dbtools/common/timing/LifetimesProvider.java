/*
 * Creates {@link Lifetime}s that share the injected {@link Clock}, with durations taken either
 * directly from the caller or from a configuration property. When the property is absent, the
 * supplied default duration is used; otherwise the configured text is parsed with {@code
 * TimeDuration.parse}. Every call returns a new {@link LifetimeImpl} started at the clock's
 * current instant.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;

import javax.inject.Inject;

import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default implementation of {@link Lifetimes}.
 */
@Provides
public class LifetimesProvider implements Lifetimes {

    @Override
    public Lifetime lifetime(final String propName, final TimeDuration defaultDuration) {
        final TimeDuration duration = duration(propName, defaultDuration);
        return lifetime(duration);
    }

    @Override
    public Lifetime lifetime(final TimeDuration duration) {
        return new LifetimeImpl(clock, duration);
    }

    @Inject
    LifetimesProvider(final Clock clock, final Configuration conf) {
        this.clock = clock;
        this.conf = conf;
    }

    private TimeDuration duration(final String propName, final TimeDuration defaultDuration) {
        // Only a null configuration value selects the default; any other text, even malformed,
        // goes to {@code TimeDuration.parse}.
        final String text = conf.get(propName);
        if (text == null) {
            return defaultDuration;
        }

        return TimeDuration.parse(text);
    }

    private final Clock clock;
    private final Configuration conf;

}
