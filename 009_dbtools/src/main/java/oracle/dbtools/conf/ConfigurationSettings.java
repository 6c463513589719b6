/*
 * Binds a Configuration into a Services.Builder and turns each discovered ConfigurationSetting
 * singleton into a value registered by name. inject registers the configuration under
 * Configuration, under RemoteConfiguration or LocalConfiguration when it is one, and registers
 * this helper too. It then reads each named setting's text, converts it by the setting's declared
 * type, and falls back to the setting's default when no text exists. override layers another
 * configuration over the current one and returns a new helper with the same log, and the static
 * inject does the same work using the fallback log.
 */
package oracle.dbtools.conf;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Helper class to access and manipulate Configuration Settings through configuration.
 *
 */
public class ConfigurationSettings {

    private final Configuration conf;
    /**
     * May be null, because the one-argument constructor passes null; every use below is
     * null-checked.
     */
    private final Log log;

    public ConfigurationSettings(Configuration conf) {
        this(null, conf);
    }

    public ConfigurationSettings(Log log, Configuration conf) {
        this.log = log;
        this.conf = conf;
    }

    public Services.Builder inject(Services.Builder scope) {

        Instances singletonsScope = scope.services().types().singletons();
        // Selects the ConfigurationSetting singletons whatever their qualifier; it is used only to
        // test whether there are any.
        InstanceProvider<ConfigurationSetting> settings = singletonsScope.select(TypeQualifier.any(ConfigurationSetting.class));

        scope.set(Configuration.class, conf);
        // The extra registrations let consumers ask for the concrete configuration kind as well as
        // the interface.
        if (conf instanceof RemoteConfiguration) scope.set(RemoteConfiguration.class, conf);
        if (conf instanceof LocalConfiguration) scope.set(LocalConfiguration.class, conf);
        scope.set(ConfigurationSettings.class, this);

        if (Iterables.size(settings) == 0) {
            if (log != null)
                log.warning("No disoverable ConfigurationSettings found");
        } else {
            Map<String, Object> confSettings = new LinkedHashMap<>();
            Iterable<Instances.QualifiedInstance<ConfigurationSetting>> configurationSettings = singletonsScope.qualifiedInstances(ConfigurationSetting.class);
            for (Instances.QualifiedInstance<ConfigurationSetting> match : configurationSettings) {
                // Only settings with a name qualifier are handled, since their values are
                // registered by that name.
                String name = match.qualifier().name();

                if (name != null) {
                    ConfigurationSetting setting = match.get();
                    // Secure settings are read through getPassword, so a wrapping configuration
                    // can serve them from a credential store.
                    String text = setting.isSecure() ? conf.getPassword(name) : conf.get(name);
                    // The default applies only when no text exists; text that converts to null,
                    // such as an unparsable duration, leaves the setting unregistered and its
                    // default unused.
                    Object value = text == null ? setting.defaultValue() : valueOf(name, setting, text);
                    if (value != null) {
                        if (log != null)
                            log.fine("Injecting setting: " + name + " = " + (setting.isSecure() ? "********" : value));
                        confSettings.put(name, value);
                    }
                }
            }
            // All values are registered in one call, in discovery order kept by the LinkedHashMap.
            scope.named(confSettings);
        }

        return scope;
    }

    public ConfigurationSettings override(Configuration overrides) {
        // The base entries are added first and the overrides after; this instance and its
        // configuration stay unchanged.
        Configuration overidden = ConfigurationMap.builder().add(conf).add(overrides).build();
        return new ConfigurationSettings(log, overidden);
    }

    @SuppressWarnings("unchecked")
    private Object valueOf(String name, ConfigurationSetting setting, String text) {
        Class<?> type = setting.type();

        if (Enum.class.isAssignableFrom(type)) {
            Class<Enum> enumType = (Class<Enum>) type;
            // Names are upper-cased with Locale.ROOT, so "basic" matches BASIC; an unknown name
            // makes Enum.valueOf throw IllegalArgumentException, which is not caught and leaves
            // inject.
            Object enumValue = Enum.valueOf(enumType, text.toUpperCase(Locale.ROOT));
            return enumValue;
        }
        else if (TimeDuration.class == type) {
            try {
                return TimeDuration.parse(text);
            } catch (IllegalArgumentException e) {
                // "-1" is silently ignored, any other unparsable value is reported
                if (!"-1".equals(text) && log != null) {
                    log.warning("Ignoring syntactically incorrect time duration value for setting: " + name);
                }
                return null;
            }
        }
        else {
            // All other types, such as numbers and booleans, are converted by PrimitiveTypes.
            return PrimitiveTypes.valueOf(text, type);
        }
    }

    public static Services.Builder inject(Services.Builder scope, Configuration conf) {
        // Uses the fallback log so that warnings and injected values are logged even though the
        // caller supplies no log.
        ConfigurationSettings settings = new ConfigurationSettings(FallbackLog.log(), conf);
        scope.set(Configuration.class, conf);
        Services.Builder withConfigurationSettingValues = settings.inject(scope);
        return withConfigurationSettingValues;
    }

}
