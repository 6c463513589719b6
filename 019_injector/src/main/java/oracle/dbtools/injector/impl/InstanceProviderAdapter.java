/*
 * Wraps another InstanceProvider and forwards every call. The one change is that get rethrows
 * TypeDependencyNotAvailableException as the MissingDependencyException built by noProvider.
 */
package oracle.dbtools.injector.impl;

import java.util.Iterator;

import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Converts missing type dependency exceptions of the delegate into {@code MissingDependencyException}s.
 */
class InstanceProviderAdapter<T> implements InstanceProvider<T> {
    private final InstanceProvider<T> delegate;

    InstanceProviderAdapter(final InstanceProvider<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() throws MissingDependencyException {
        try {
            return delegate.get();
        } catch (final TypeDependencyNotAvailableException e) {
            throw MissingDependencyException.noProvider(e);
        }
    }

    /**
     * Gives the same answer as isAmbiguous; no separate count is kept.
     */
    public boolean hasMultiple() {
        return delegate.isAmbiguous();
    }

    @Override
    public boolean isAmbiguous() {
        return delegate.isAmbiguous();
    }

    @Override
    public boolean isUnsatisfied() {
        return delegate.isUnsatisfied();
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public TypeQualifier<T> qualifier() {
        return delegate.qualifier();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * InjectorImpl.select uses this to wrap its resolved instances.
     */
    static <T> InstanceProvider<T> adapt(final InstanceProvider<T> provider) {
        return new InstanceProviderAdapter<>(provider);
    }
}
