/*
 * Injectable {@link TimingClock} that reads the system clock through {@code
 * Clocks.defaultClock()}, with readings in the UTC zone.
 */
package oracle.dbtools.common.timing;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides the system UTC clock.
 */
@Provides
public class SystemTimingClock extends Clocks.ClockAdaptor implements TimingClock {

    @Inject
    public SystemTimingClock() {
        super(Clocks.defaultClock());
    }

}
