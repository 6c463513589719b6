package oracle.dbtools.common.di;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.injector.Injectors;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A dependency injection scope: the services made from the types of a {@link ServiceSet} and the
 * instances set in the scope. A scope is built once and never changes; {@link #extend()} starts a
 * child scope (such as a request's, inside the application's) and {@link #modify()} a changed
 * copy. {@link ApplicationScoped} services of a child scope are made and kept by its parent.
 */
public final class Services implements InstanceLocator, AutoCloseable {

    /**
     * The name of the request attribute that holds the request's scope.
     */
    public static final String SERVICES_ATTRIBUTE = Services.class.getName();

    /**
     * Builds a {@link Services} scope.
     */
    public static final class Builder implements InstanceLocator {

        private Builder(final ServiceSet services, final Injector.Builder scope) {
            this.services = services;
            this.scope = scope;
        }

        /**
         * Add the types to the scope's service set.
         */
        public Builder add(final Class<?>... types) {
            // Each call rebuilds the service set, which keeps its ignored services.
            services = services.modify().add(types).build();
            return this;
        }

        public Builder add(final TypeReflections types) {
            services = services.modify().add(types).build();
            return this;
        }

        /**
         * Add an instance of the service, after any already set or added.
         */
        public Builder add(final Class<?> service, final Object instance) {
            // The instance passes through own, so a connection given here is closed with the
            // scope.
            scope.add(service, own(instance));
            return this;
        }

        public Builder add(final TypeQualifier<?> service, final Object instance) {
            scope.add(service, own(instance));
            return this;
        }

        public Services build() {
            return build(NAME);
        }

        public Services build(final String name) {
            final TypeReflections types = services.types();
            final InjectorTemplate template = scope.template();
            // The template is reused while the types are unchanged; any change in types makes a
            // new one.
            if (template == null || !types.equals(template.types())) {
                scope.template(INJECTORS.template(types).singletonAnnotation(ApplicationScoped.class, true).build());
            }
            // The scope's Dependencies and Factory must be set before the injector exists, so they
            // reach it through this reference. It is filled in right after the injector is built.
            final AtomicReference<Injector> built = new AtomicReference<>();
            final ScopeServices self = new ScopeServices(built);
            scope.set(Dependencies.class, self).set(Factory.class, self);
            // The copy fixes which connections this scope closes; ones given to the builder
            // afterwards belong only to later builds.
            final List<Connection> closing = new ArrayList<>(owned);
            scope.onClose(() -> closing.forEach(Services::close));
            final Injector injector = scope.name(name).build();
            // Until this line the reference holds null, so ScopeServices must not be used while
            // the injector is being built.
            built.set(injector);
            return new Services(services, injector);
        }

        /**
         * Set each value as the only instance of its class named by its key.
         */
        public Builder named(final Map<String, Object> values) {
            scope.named(values);
            return this;
        }

        @Override
        public <T> InstanceProvider<T> select(final TypeQualifier<T> service) {
            return scope.select(service);
        }

        public ServiceSet services() {
            return services;
        }

        public Builder services(final ServiceSet services) {
            this.services = services;
            return this;
        }

        /**
         * Set the instance as the only one of the service, replacing any set before.
         */
        public Builder set(final Class<?> service, final Object instance) {
            // The instance passes through own, so a connection given here is closed with the
            // scope.
            scope.set(service, own(instance));
            return this;
        }

        public Builder set(final TypeQualifier<?> service, final Object instance) {
            scope.set(service, own(instance));
            return this;
        }

        /**
         * A connection given to this scope (such as the one a request takes from its pool) is
         * closed with the scope, which gives it back to its pool.
         */
        private Object own(final Object instance) {
            // Only connections are tracked; other instances are never closed by the scope.
            if (instance instanceof Connection) {
                owned.add((Connection) instance);
            }
            return instance;
        }

        @Override
        public String toString() {
            return "Services.Builder [services=" + services + "]";
        }

        private final Injector.Builder scope;
        private ServiceSet services;
        private final List<Connection> owned = new ArrayList<>();
    }

    /**
     * The scope's own {@link Dependencies} and {@link Factory}, answered by its injector once
     * built.
     */
    private static final class ScopeServices implements Dependencies, Factory {

        ScopeServices(final AtomicReference<Injector> injector) {
            this.injector = injector;
        }

        @Override
        public boolean canProvide(final TypeQualifier<?> type) {
            return injector.get().canProvide(type);
        }

        @Override
        public <T> T newInstance(final Class<T> type) {
            return injector.get().newInstance(type);
        }

        @Override
        public Iterable<Class<?>> providers(final Class<?> type) {
            return injector.get().providers(type);
        }

        @Override
        public Iterable<Class<?>> providers(final TypeQualifier<?> qualifier) {
            return injector.get().providers(qualifier);
        }

        @Override
        public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(final Class<T> type) {
            return injector.get().qualifiedInstances(type);
        }

        @Override
        public String toString() {
            return String.valueOf(injector.get());
        }

        private final AtomicReference<Injector> injector;
    }

    private Services(final ServiceSet services, final Injector injector) {
        this.services = services;
        this.injector = injector;
    }

    /**
     * A builder for a new scope with no types and no instances.
     */
    public static Builder builder() {
        // The name and the ApplicationScoped singleton annotation are the defaults for every root
        // scope.
        return new Builder(ServiceSet.builder().build(), INJECTORS.builder(NAME, ApplicationScoped.class));
    }

    /**
     * The first instance of the service.
     *
     * @throws oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException if the scope
     *         has none
     */
    public <T> T acquire(final Class<T> type) {
        return select(type).get();
    }

    public <T> T acquire(final TypeQualifier<T> service) {
        return select(service).get();
    }

    /**
     * All the instances of the service that could be made, in priority order.
     *
     * @param lenient whether services that cannot be made are left out rather than failing;
     *        the scope always leaves them out (and logs why)
     */
    public <T> Iterable<T> acquireAll(final TypeQualifier<T> service, final boolean lenient) {
        return select(service);
    }

    /**
     * Close the scope and the connections given to it; closing twice does nothing.
     */
    @Override
    public void close() {
        injector.close();
    }

    /**
     * Gives a connection of a closed scope back; one that fails to close has nothing left to give.
     */
    private static void close(final Connection connection) {
        // Catching here lets the remaining connections of the scope still be closed after one
        // fails.
        try {
            connection.close();
        } catch (final SQLException e) {
            // nothing left to release
        }
    }

    /**
     * A builder for a child scope of this one.
     */
    public Builder extend() {
        // The child starts with the same service set, so it makes the same types unless the
        // builder changes them.
        return new Builder(services, injector.extend());
    }

    public boolean isClosed() {
        return injector.isClosed();
    }

    /**
     * A builder for a copy of this scope, with the same parent.
     */
    public Builder modify() {
        // The copy keeps the service set; add or services on the builder change it for the copy
        // only.
        return new Builder(services, injector.modify());
    }

    public String name() {
        return injector.name();
    }

    @Override
    public <T> InstanceProvider<T> select(final TypeQualifier<T> service) {
        return injector.select(service);
    }

    public ServiceSet services() {
        return services;
    }

    @Override
    public String toString() {
        return "Services [" + injector.name() + "]";
    }

    private static final String NAME = "Services";

    private static final Injectors INJECTORS = new Injectors(Services.class.getClassLoader());

    private final Injector injector;
    private final ServiceSet services;
}
