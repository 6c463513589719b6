package oracle.dbtools.common.config;

import java.io.IOException;

import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * The configurations interface provides access to connection profiles or configurations, a named collection of connection properties.
 *
 *
 */
public interface ConfigurationsProvider extends MutableConfigurations {

    /**
     * Called with the locator before use and paired with teardown.
     *
     * @throws IOException if the configurations cannot be read
     */
    void setup(InstanceLocator locator) throws IOException;

    void teardown();

}
