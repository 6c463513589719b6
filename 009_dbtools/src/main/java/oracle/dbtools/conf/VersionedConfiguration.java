/*
 * Pairs a configuration with an HTTP entity version. Every Configuration call, along with equals,
 * hashCode and toString, goes to the wrapped instance, while entityVersion returns the version
 * given at construction.
 */
package oracle.dbtools.conf;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;

public class VersionedConfiguration implements Configuration, HasHttpEntityVersion {

    private final Configuration delegate;
    private final HttpEntityVersion entityVersion;

    public VersionedConfiguration(Configuration base, HttpEntityVersion entityVersion) {
        this.delegate = base;
        this.entityVersion = entityVersion;
    }

    @Override
    public HttpEntityVersion entityVersion() {
        return this.entityVersion;
    };

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing come from the wrapped configuration alone, so the entity version
        // plays no part in either.
        return delegate.equals(obj);
    }

    @Override
    public String get(String name) {
        return delegate.get(name);
    }

    @Override
    public String get(String name, String defaultValue) {
        return delegate.get(name, defaultValue);
    }

    @Override
    public String getPassword(String name) {
        return delegate.getPassword(name);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public Iterable<String> propertyNames() {
        return delegate.propertyNames();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
