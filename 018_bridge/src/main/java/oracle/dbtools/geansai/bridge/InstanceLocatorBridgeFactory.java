/*
 * Supplies HK2 with objects held by the host's request-scoped InstanceLocator, which it reads from
 * an attribute of the current servlet request. Subclasses fix the type and qualifiers. Each
 * provide call looks them up and then returns the instance, throws, or returns null.
 */
package oracle.dbtools.geansai.bridge;

import java.lang.annotation.Annotation;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Factory to lookup and provide Geanie JAX-RS DI injected components from the HttpServletRequest attributes.
 */
public abstract class InstanceLocatorBridgeFactory<T> implements Factory<T> {

    private final Provider<HttpServletRequest> request;
    private Class<T> type;
    private Annotation[] qualifiers;

    protected InstanceLocatorBridgeFactory(Provider<HttpServletRequest>request, Class<T> type, Annotation ... qualifiers) {
        this.request = request;
        this.type = type;
        this.qualifiers = qualifiers;
    }

    @RequestScoped
    @Override
    public T provide() {
        // The request provider is asked on every call, so the lookup reads the request in effect
        // when provide runs.
        HttpServletRequest request = this.request.get();
        InstanceLocator requestScope =
            (InstanceLocator) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
        // Without a locator attribute no lookup is possible, so null is returned. With a locator
        // but no satisfied provider, the exception makes the bridge answer not found.
        if (requestScope != null) {
            InstanceProvider<T> provider = requestScope.select(type, qualifiers);
            if (provider.isUnsatisfied()) {
                throw new DependencyNotInjectableException(type, qualifiers);
            }
            T instance = provider.get();
            return instance;
        } else {
            return null;
        }
    }

    @Override
    public void dispose(T instance) {
        // No dispose logic
    }
}
