/*
 * Each lookup goes straight to System.getenv, which reads the environment the process started
 * with; an unset name gives null.
 */
package oracle.dbtools.common.environment;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The environment variables of the running process.
 */
@Provides
public class SystemEnvironmentVariables implements EnvironmentVariables {

    @Inject
    public SystemEnvironmentVariables() {
    }

    @Override
    public String getenv(final String name) {
        return System.getenv(name);
    }
}
