/*
 * Checks that ConfigurationSettings.inject reads the named ConfigurationSetting fields of a
 * @Provides class and registers each one as an injectable value of its declared type. Text from
 * the configuration is converted to that type, an absent key falls back to the declared default,
 * and text that cannot be converted leaves the setting out. The named helper asks the built
 * Services whether a type and name can be satisfied before acquiring them, so a missing setting
 * shows as null.
 */
package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Typed settings: values from the configuration are converted to the type a
 * {@link ConfigurationSetting} declares and injected by name, falling back to the declared default.
 */
class ConfigurationSettingsTest {

    /**
     * One hour is the shared default for the three duration settings, and the assertions compare
     * it by equals.
     */
    private static final TimeDuration HOUR = new TimeDuration(1, TimeUnit.HOURS);

    /**
     * Declares four settings: t.timeout and t.enabled are configured with valid text, t.idle is
     * absent from the configuration, and t.bad holds text that is not a duration.
     */
    @Provides
    public abstract static class Declared {
        @Named("t.timeout")
        private static final ConfigurationSetting TIMEOUT = ConfigurationSetting.setting().type(TimeDuration.class)
                .defaultValue(HOUR).build();
        @Named("t.enabled")
        private static final ConfigurationSetting ENABLED = ConfigurationSetting.setting(Boolean.FALSE);
        @Named("t.idle")
        private static final ConfigurationSetting IDLE = ConfigurationSetting.setting().type(TimeDuration.class)
                .defaultValue(HOUR).build();
        @Named("t.bad")
        private static final ConfigurationSetting BAD = ConfigurationSetting.setting().type(TimeDuration.class)
                .defaultValue(HOUR).build();
    }

    /**
     * Returns null when no binding matches the type and name, and otherwise the acquired value.
     */
    private static <T> T named(final Services services, final Class<T> type, final String name) {
        return services.select(TypeQualifier.named(type, name)).isUnsatisfied() ? null
                : services.acquire(TypeQualifier.named(type, name));
    }

    @Test
    void configuredTextIsConvertedToTheDeclaredTypeElseTheDefaultIsInjected() {
        // from takes alternating keys and values: "30s" becomes 30 seconds, "true" becomes
        // Boolean.TRUE, and "soon" does not parse as a duration.
        final ConfigurationMap conf = ConfigurationMap.from("t.timeout", "30s", "t.enabled", "true", "t.bad", "soon");
        final Services services = ConfigurationSettings.inject(Services.builder().add(Declared.class), conf).build();

        assertEquals(new TimeDuration(30, TimeUnit.SECONDS), named(services, TimeDuration.class, "t.timeout"));
        assertEquals(Boolean.TRUE, named(services, Boolean.class, "t.enabled"));
        assertEquals(HOUR, named(services, TimeDuration.class, "t.idle"), "absent setting takes its default");
        assertEquals(null, named(services, TimeDuration.class, "t.bad"), "an unparsable duration is left out, not defaulted");
    }
}
