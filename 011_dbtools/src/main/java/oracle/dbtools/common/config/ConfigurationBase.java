/*
 * Implements Configuration on top of one abstract values() array that subclasses supply, and
 * routes every lookup, iteration, size and string form through it. Equality and hashing both
 * delegate to helpers in oracle.dbtools.conf.ConfigurationBase, so the two stay consistent.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class ConfigurationBase extends AssociativeArrays.Base<String, String> implements Configuration {

    protected ConfigurationBase() {
    }

    @Override
    public boolean equals(final Object obj) {
        return oracle.dbtools.conf.ConfigurationBase.equals(this, obj);
    }

    @Override
    public String get(final Object name) {
        return get(name.toString());
    }

    @Override
    public String get(final String name) {
        return get(name, null);
    }

    @Override
    public String get(final String name, final String defaultValue) {
        String value = values().get(name);
        // A null lookup result falls back to defaultValue, which may itself be null.
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public String getPassword(final String name) {
        String value = get(name, null);
        // Only values starting with @ are decoded: @abc becomes Passwords.comingIn("abc"). Plain
        // values come back unchanged, and absent ones stay null.
        if (value != null && value.startsWith("@")) {
            value = value.substring(1);
            value = Passwords.comingIn(value);
        }
        return value;
    }

    @Override
    public int hashCode() {
        return oracle.dbtools.conf.ConfigurationBase.hashCode(this);
    }

    @Override
    public Iterator<String> iterator() {
        // Each method calls values() afresh, so a subclass that builds its array on demand
        // recomputes it on every access.
        return values().iterator();
    }

    @Override
    public Iterable<String> propertyNames() {
        return values();
    }

    @Override
    public int size() {
        return values().size();
    }

    @Override
    public String toString() {
        return values().toString();
    }

    /**
     * Returns the backing map for this configuration.
     *
     * @return The map of values backing this configuration.
     */
    protected abstract AssociativeArray<String, String> values();

}
