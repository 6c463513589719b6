/*
 * Collects named configurations and serves directly as the Configurations it builds: build returns
 * the builder itself, so later calls still change the built result. Entries can be set outright,
 * overlaid with extra properties, or removed. Overlays are views that merge their new properties
 * with the previous configuration, captured at call time, on each access instead of copying
 * values.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.builder.CanBuild;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.plugin.api.conf.Configuration;

public class ConfigurationsBuilder extends AssociativeArrays.Base<String, Configuration> implements Configurations, CanBuild<Configurations> {

    /**
     * LinkedHashMap keeps the order in which names were first added; replacing an entry keeps its
     * original position.
     */
    private final Map<String, Configuration> configs = new LinkedHashMap<String, Configuration>();

    private ConfigurationsBuilder() {
    }

    private ConfigurationsBuilder(final Configurations existing) {
        // Copies references to each existing configuration, not their contents.
        for (String name: existing) {
            configuration(name, existing.get(name));
        }
    }

    @Override
    public Configurations build() {
        return this;
    }

    public ConfigurationsBuilder configuration(final String name, final Configuration configuration) {
        this.configs.put(name, configuration);
        return this;
    }

    public ConfigurationsBuilder configuration(final String name, final String... valuePairs) {
        // The stored configuration, if any, is viewed as an associative array for the merge.
        final Configuration stored = this.configs.get(name);
        final AssociativeArray<String, String> existing = stored == null ? null : AsAssociativeArray.asAssociativeArray(stored);
        // stored was read before configuration() below replaces the entry, so this view wraps the
        // previous configuration rather than itself.
        final Configuration modified = new ConfigurationBase() {
            @Override
            protected AssociativeArray<String, String> values() {
                // Rebuilt from valuePairs on every call and combined with the earlier values
                // through AssociativeArrays.merge.
                final AssociativeArray<String, String> modified = AssociativeArrays.asArray(valuePairs);
                if (existing == null) {
                    return modified;
                }

                return AssociativeArrays.merge(modified, existing);
            }
        };

        return configuration(name, modified);
    }

    @Override
    public boolean exists(final String name) {
        return this.configs.containsKey(name);
    }

    @Override
    public Configuration get(final Object key) {
        return get(key.toString());
    }

    @Override
    public Configuration get(final String name) {
        return this.configs.get(name);
    }

    @Override
    public Iterator<String> iterator() {
        return this.configs.keySet().iterator();
    }

    public ConfigurationsBuilder remove(final String name) {
        // Removing an absent name leaves the builder unchanged.
        this.configs.remove(name);
        return this;
    }

    @Override
    public int size() {
        return this.configs.size();
    }

    @Override
    public String toString() {
        return this.configs.toString();
    }

    /**
     * Updates the configuration named confName.
     *
     * @param confName The name of the configuration update.
     * @param properties The properties to be updated.
     * @return The builder for method chaining.
     */
    public ConfigurationsBuilder update(final String confName, final AssociativeArray<String, String> properties) {
        final Configuration existing = this.configs.get(confName);

        // With no prior entry, the properties array is used directly, so later changes to that
        // array show through.
        if (existing == null) {
            return configuration(confName, properties);
        }

        // The cast picks the public Configuration overload, because MergedConfiguration is also an
        // AssociativeArray and would otherwise match the private one.
        return configuration(confName, (Configuration) new MergedConfiguration(properties, existing));
    }

    private ConfigurationsBuilder configuration(final String name, final AssociativeArray<String, String> properties) {
        // The anonymous ConfigurationBase is both a Configuration and an AssociativeArray; the
        // cast selects the public overload over this one.
        configuration(name, (Configuration) new ConfigurationBase() { @Override protected AssociativeArray<String, String> values() { return properties; } });
        return this;
    }

    public static ConfigurationsBuilder builder() {
        return new ConfigurationsBuilder();
    }

    public static ConfigurationsBuilder builder(final Configurations existing) {
        return new ConfigurationsBuilder(existing);
    }

    private static final class MergedConfiguration extends ConfigurationBase {

        /**
         * Holds the earlier configuration as an array; it is merged with properties on each
         * values() call, never ahead of time.
         */
        private final AssociativeArray<String, String> existing;
        private final AssociativeArray<String, String> properties;

        private MergedConfiguration(final AssociativeArray<String, String> properties, final Configuration existing) {
            this.properties = properties;
            this.existing = AsAssociativeArray.asAssociativeArray(existing);
        }

        @Override
        protected AssociativeArray<String, String> values() {
            return AssociativeArrays.merge(this.properties, this.existing);
        }

    }

}
