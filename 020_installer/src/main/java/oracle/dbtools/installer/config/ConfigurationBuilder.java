/*
 * Collects one configuration's settings in insertion order and exposes them as a `Configuration`
 * through `build`. The `State` fixed at construction decides what `add` does. DEFAULTS keeps every
 * value. PUSH_TO_DEFAULTS keeps only db.username and forwards all other keys to the defaults
 * builder. NORMAL keeps only non-empty values that differ from the defaults builder's current
 * value. Because of that comparison, the defaults builder must be filled before any NORMAL builder
 * is seeded or added to.
 */
package oracle.dbtools.installer.config;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.config.ConfigurationBase;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MaybeEmpty;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;

class ConfigurationBuilder implements MaybeEmpty {


    static enum State {
        DEFAULTS,
        PUSH_TO_DEFAULTS,
        NORMAL;
    }

    static ConfigurationBuilder defaults(Configurations existing) {
        ConfigurationBuilder builder = new ConfigurationBuilder(State.DEFAULTS, null);
        String confName = "defaults";
        existingConf(existing, builder, confName);

        return builder;
    }

    /**
     * Seeds the builder by passing each existing property through `add`, so the builder's state
     * rules apply to seeded values as well. A missing configuration adds nothing.
     */
    private static void existingConf(Configurations existing, ConfigurationBuilder builder, String confName) {
        Configuration existingConf = existing.get(confName);

        if (existingConf != null) {
            for (String name : existingConf.propertyNames()) {
                builder.add(name, existingConf.get(name));
            }
        }
    }

    static ConfigurationBuilder builder(ConfigurationBuilder defaults, Configurations existing, String name) {
        // Push mode applies only when at most one configuration exists, for example just
        // "defaults", and the name has none of the suffixes _al, _rt or _pu. So with only
        // "defaults" present, "apex" pushes to defaults while "apex_pu" stays NORMAL.
        boolean noExistingConfs = Iterables.size(existing) <= 1;
        State state = State.NORMAL;

        if (noExistingConfs) {
            if ( !name.endsWith("_al") && !name.endsWith("_rt") && !name.endsWith("_pu") ) {
                state = State.PUSH_TO_DEFAULTS;
            }
        }

        ConfigurationBuilder builder = new ConfigurationBuilder(state, defaults);
        existingConf(existing, builder, name);
        return builder;
    }

    private ConfigurationBuilder(State state, ConfigurationBuilder defaults) {
        this.state = state;
        this.defaults = defaults;
    }

    ConfigurationBuilder add(String name, String value) {
        switch (state) {
        case DEFAULTS:
            values.put(name, value);
            break;
        case PUSH_TO_DEFAULTS:
            if ("db.username".equals(name)) {
                values.put(name, value);
            } else {
                defaults.add(name, value);
            }
            break;
        case NORMAL:
            // Needs a non-null defaults builder, which only `builder()` supplies. Example: with
            // default db.port=1521, adding "1521" removes any stored port and adding "1522" stores
            // it. A null or empty value changes nothing.
            String defaultValue = defaults.get(name);

            if (!NullOrEmpty.nullOrEmpty(value)) {
                if (!value.equals(defaultValue)) {
                    values.put(name, value);
                } else {
                    if (values.containsKey(name)){
                        values.remove(name);
                    }
                }
            }
            break;
        default:
            break;
        }

        return this;
    }

    /**
     * In PUSH_TO_DEFAULTS nothing is removed, either here or in the defaults builder.
     */
    ConfigurationBuilder remove(String name) {
        switch (state) {
        case DEFAULTS:
        case NORMAL:
            if (values.containsKey(name)){
                values.remove(name);
            }
            break;
        default:
        }
        
        return this;
    }

    private String get(String name) {
        return values.get(name);
    }

    Configuration build() {
        return new ConfigurationBase() {
            @Override
            protected AssociativeArray<String, String> values() {
                return AssociativeArrays.fromMap(ConfigurationBuilder.this.values);
            }
            @Override public Iterable<String> propertyNames() {
                // Returns the map's key set view directly, so later add or remove calls on this
                // builder show up in property names.
                return ConfigurationBuilder.this.values.keySet();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Null for the DEFAULTS builder. NORMAL and PUSH_TO_DEFAULTS builders call into it.
     */
    private final ConfigurationBuilder defaults;
    private final State state;
}
