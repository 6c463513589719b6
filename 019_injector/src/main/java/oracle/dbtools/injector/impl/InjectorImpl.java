/*
 * Builds and runs a scoped dependency injector that answers lookups from two sources: instances
 * registered explicitly (externals), and implementation types from a template's dependency graph,
 * which a ServiceFactory creates on demand. A Builder collects externals, a template, an optional
 * parent and a singleton scope. Its build step merges the template's injectable singletons and the
 * parent's externals into those externals before it constructs the scope. The constructor
 * registers an inner SelfServices object under the locator, dependencies and factory interfaces,
 * so injected code can reach this injector. Selection returns externals first, then graph-created
 * instances; extend and modify start new builders from an existing scope.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.dbtools.injector.Dependencies;
import oracle.dbtools.injector.Factory;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.ResolvedInstances;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * An immutable scope based dependency injector that can be used to create/inject instances/types of qualified dependencies.
 */
class InjectorImpl implements  Injector {

    /**
     * Collects the parts of a new scope; the fields stay mutable until build, and each setter
     * returns the builder so calls can be chained.
     */
    static class Builder implements Injector.Builder {
        /**
         * Explicitly registered instances keyed by qualifier; add, set and named write here, and
         * build merges the template and parent entries into it.
         */
        private final Instances.Builder externals;

        private Runnable onClose;
        /**
         * Holds only an InjectorImpl (see parent(Injector)), because build casts it to read its
         * externals.
         */
        private Injector parent;
        private final Singletons.Builder singletons;

        /**
         * Must be set before build; a builder made from a name alone starts with NO_TYPES, a
         * template with an empty graph.
         */
        private InjectorTemplateImpl template;

        /**
         * Starts a fresh scope with the empty template, no parent, no externals and no close
         * callback.
         */
        private Builder(final String name) {
            this(NO_TYPES, null, Singletons.builder(name), Instances.builder(), null);
        }

        /**
         * Copies an existing scope. With extend true, the existing injector becomes the parent and
         * its singletons come from extend(). With false there is no parent and the singletons come
         * from modify(). Externals, template and close callback are carried over either way.
         */
        private Builder(final InjectorImpl existing, final boolean extend) {
            this(
                    existing.template(),
                    extend ? existing : null,
                    extend ? existing.factory.singletons().extend() : existing.factory.singletons().modify(),
                    existing.externals.modify(),
                    existing.onClose
                );
        }

        private Builder(
                final InjectorTemplateImpl template,
                final Injector parent,
                final Singletons.Builder singletons,
                final Instances.Builder externals,
                final Runnable onClose
        ) {
            this.template = template;
            this.parent = parent;
            this.singletons = singletons;
            this.externals = externals;
            this.onClose = onClose;
        }

        @Override
        public Builder add(final TypeQualifier<?> service, final Object impl) {
            // The unchecked cast only widens the generic type so an Object impl can be passed; no
            // runtime type check happens here.
            @SuppressWarnings("unchecked")
            final TypeQualifier<Object> upcast = (TypeQualifier<Object>)service;

            externals.add(upcast, impl);

            return this;
        }

        @Override
        public InjectorImpl build() {
            // Enforces the precondition that a template is set; without one, build fails here with
            // a NullPointerException instead of deeper in the constructor.
            Objects.requireNonNull(template);
            // Binds the template's singleton annotations to the scope's singleton builder before
            // the scope is created.
            final Singletons.Builder singletons = this.singletons.singletonAnnotations(template.singletonAnnotations());
            final Instances injectableFields = template.types().singletons();

            // Injectable fields from the template's types, then the parent's externals, are merged
            // into the externals; the false flag keeps an entry already set here.
            final Instances.Builder merged = this.externals.merge(injectableFields, false);
            // The cast holds because parent(Injector) accepts only InjectorImpl, and the extend
            // constructor passes the existing InjectorImpl.
            final Instances externals = (parent == null ? merged : merged.merge(((InjectorImpl)parent).externals, false)).build();

            // The constructor adds the self-service registrations on top of these merged
            // externals.
            final InjectorImpl scope = new InjectorImpl(template, externals, singletons, onClose);

            return scope;
        }

        public InjectorImpl build(final String scopeName) throws CyclicDependencyException {
            return name(scopeName).build();
        }

        @Override
        public Builder name(final String name) {
            singletons.name(name);

            return this;
        }

        @Override
        public Builder named(final Map<String, Object> namedAttributes) {
            // Each entry is stored with set under a qualifier built from the value's runtime class
            // and the map key; a null value fails with a NullPointerException at getClass.
            for (final Map.Entry<String, Object> attribute : namedAttributes.entrySet()) {
                final String name = attribute.getKey();
                final Object value = attribute.getValue();
                final TypeQualifier<?> service = TypeQualifier.named(value.getClass(), name);
                set(service, value);
            }

            return this;
        }

        @Override
        public Builder onClose(final Runnable onClose) {
            this.onClose = onClose;

            return this;
        }

        @Override
        public Injector parent() {
            return parent;
        }

        @Override
        public Builder parent(final Injector parent) {
            // Any other implementation, and null, is rejected, since build needs the concrete type
            // to reach the parent's externals.
            if (parent instanceof InjectorImpl) {
                this.parent = parent;

                return this;
            }

            throw new IllegalArgumentException();
        }

        /**
         * Returns the external dependencies, including those of the parent, matching the given qualifier.
         */
        @Override
        public <T> InstanceProvider<T> select(final TypeQualifier<T> qualifier) {
            // With no parent, the builder's own externals answer directly.
            if (parent == null) {
                return externals.select(qualifier);
            } else {
                // With a parent, this builder's matches are added first and the parent's second
                // into a temporary Instances, so one provider covers both in that order.
                final Instances.Builder matches = Instances.builder();

                for (final T instance : externals.select(qualifier)) {
                    matches.add(qualifier, instance);
                }

                for (final T instance : parent.select(qualifier)) {
                    matches.add(qualifier, instance);
                }

                return matches.select(qualifier);
            }
        }

        @Override
        public Builder set(final TypeQualifier<?> typeQualifier, final Object provider) {
            @SuppressWarnings("unchecked")
            final TypeQualifier<Object> upcast = (TypeQualifier<Object>)typeQualifier;

            externals.set(upcast, provider);

            return this;
        }

        @Override
        public InjectorTemplate template() {
            return template;
        }

        @Override
        public Builder template(final InjectorTemplate template) {
            // Only the concrete template type is accepted because the injector reads its graph and
            // singleton annotations; a null template fails with a NullPointerException while the
            // message is built.
            if (template instanceof InjectorTemplateImpl) {
                this.template = (InjectorTemplateImpl)template;

                return this;
            }

            throw new IllegalArgumentException(
                    template.getClass() + " must be an instance of: " + InjectorTemplateImpl.class.getCanonicalName()
                );
        }
    }

    /**
     * Implementation of the services provided by this class.
     */
    private class SelfServices implements InstanceLocator, TypeLocator, Dependencies, Factory {

        /**
         * Each method delegates to the enclosing injector, so the object registered in externals
         * answers with this scope's current state.
         */
        @Override
        public boolean canProvide(final TypeQualifier<?> service) {
            return InjectorImpl.this.canProvide(service);
        }

        @Override
        public <T> T newInstance(final Class<T> type) {
            return InjectorImpl.this.newInstance(type);
        }

        @Override
        public Iterable<Class<?>> providers(final TypeQualifier<?> service) {
            return InjectorImpl.this.providers(service);
        }

        @Override
        public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(final Class<T> type) {
            return InjectorImpl.this.qualifiedInstances(type);
        }

        @Override
        public <T> InstanceProvider<T> select(final TypeQualifier<T> service) {
            return InjectorImpl.this.select(service);
        }

        public <T> Set<TypeReflection<? extends T>> selectType(final TypeQualifier<T> service) {
            return InjectorImpl.this.selectType(service);
        }

        @Override
        public String toString() {
            return InjectorImpl.this.toString();
        }
    }

    /**
     * Empty template for builders started from a name: empty graph, logging failure reporter and
     * no singleton annotations.
     */
    private static final InjectorTemplateImpl NO_TYPES = new InjectorTemplateImpl(
            DependencyGraph.empty(),
            InjectorLog.failures(),
            SingletonAnnotations.empty()
        );

    /**
     * Flips once; compareAndSet in close makes the callback run at most once, even under
     * concurrent calls.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Instances externals;
    private final ServiceFactory factory;
    private final Runnable onClose;

    /**
     * Created at field initialization, before the constructor body runs, so it is ready to be
     * registered there.
     */
    private final SelfServices self = new SelfServices();

    final InjectorTemplateImpl template;

    InjectorImpl(
            final InjectorTemplateImpl template,
            final Instances externals,
            final Singletons.Builder singletons,
            final Runnable onClose
     ) {
        this.template = template;

        // Register the services handled by this class.

        this.externals =
            externals
                .modify()
                .set(InstanceLocator.class, self)
                .set(TypeLocator.class, self)
                .set(Dependencies.class, self)
                .set(Factory.class, self)
                .set(TypeReflections.class, template.types())
                .build();

        // The factory gets the externals that include the self registrations, so types depending
        // on InstanceLocator, Factory, Dependencies or TypeLocator are injected with this scope.
        final ServiceFactory factory = new ServiceFactory(template, self, this.externals, singletons);

        this.factory = factory;
        this.onClose = onClose;
    }

    @Override
    public boolean canProvide(final TypeQualifier<?> service) {
        // Explicit instances are checked first; only when none is available does the graph decide,
        // so a type with a registered instance counts as provided even if the graph has no
        // provider for it.
        boolean provides = externals.select(service).isAvailable();

        if (!provides) {
            provides = template.graph().canProvide(service);
        }

        return provides;
    }

    @Override
    public void close() {
        // With a null callback the scope is still marked closed; only the run is skipped.
        if (closed.compareAndSet(false, true) && onClose != null) {
            onClose.run();
        }
    }

    /**
     * Diagnostic text: the Object identity string, then the externals, the graph and the factory,
     * each on its own line.
     */
    public String dump() {
        final StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append("\n");
        b.append(externals);
        b.append("\n");
        b.append(template.graph());
        b.append("\n");
        b.append(factory);

        return b.toString();
    }

    @Override
    public Builder extend() {
        return new Builder(this, true);
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public Builder modify() {
        return new Builder(this, false);
    }

    @Override
    public String name() {
        return factory.scopeName();
    }

    @Override
    public <T> T newInstance(final Class<T> type) {
        return factory.newInstance(type);
    }

    /**
     * Unlike providers(TypeQualifier), this searches the graph for any qualifier of the type and
     * keeps only providers whose dependencies resolve against the graph and this scope's
     * externals. The rest are logged at FINEST together with their unresolved arcs.
     */
    @Override
    public Iterable<Class<?>> providers(final Class<?> type) {
        final List<Class<?>> providers = new ArrayList<>();

        for (final TypeReflection<?> implementation : template.graph().providers(TypeQualifier.any(type))) {
            final Collection<DependencyArc> unresolved = unresolved(implementation);

            if (unresolved.isEmpty()) {
                providers.add(implementation.type());
            } else {
                final String scopeName = factory.scopeName();

                InjectorLog
                    .log()
                    .finest(
                            "Ignoring: "
                            + implementation.type().getName()
                            + " due to missing dependencies: "
                            + unresolved
                            + " in scope: "
                            + scopeName
                        );
            }
        }

        return providers;
    }

    /**
     * Returns the providers that can satisfy the given service qualifier.
     */
    @Override
    public Iterable<Class<?>> providers(final TypeQualifier<?> service) {
        // Returns the graph providers' types unfiltered, with no check of unresolved dependencies.
        final List<Class<?>> providers = new ArrayList<>();

        for (final TypeReflection<?> provider : template.graph().providers(service)) {
            providers.add(provider.type());
        }

        return providers;
    }

    /**
     * @return the qualified instances for this type
     */
    @Override
    public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(final Class<T> type) {
        return externals.qualifiedInstances(type);
    }

    @Override
    public <T> InstanceProvider<T> select(final TypeQualifier<T> service) {
        final List<T> all = new ArrayList<>();
        final List<Throwable> errors = new ArrayList<>();

        // An ignored qualifier yields an empty result with no errors.
        if (!isIgnored(service)) {

            // Explicitly registered services, instances etc precede implicit services.

            final Iterable<T> externals = this.externals.select(service);

            for (final T external : externals) {
                all.add(external);
            }

            // Treat any available service as a provider for the selected services (which does not mean
            // it actually can be instantiated at run time but since selection is on a best effort basis
            // the meaning is relatively unimportant.

            final Iterable<TypeReflection<? extends T>> matches = template.graph().providers(service);

            // Each graph provider is instantiated now. A missing dependency becomes a
            // MissingDependencyException that is logged and collected, so one failing provider
            // does not stop the rest from being tried.
            for (final TypeReflection<?> provider : matches) {
                try {
                    try {
                        final Object impl = factory.newInstance(provider.type());

                        // A null instance is dropped without being counted as an error.
                        if (null != impl) {

                            // service type == requested type at this place. That's why it's safe to cast to T.

                            @SuppressWarnings("unchecked")
                            final T instance = (T)service.type().cast(impl);
                            all.add(instance);
                        }
                    } catch (final TypeDependencyNotAvailableException e) {
                        throw MissingDependencyException.noProvider(e);
                    }
                } catch (final MissingDependencyException e) {
                    InjectorLog.log().finest(e);
                    errors.add(e);
                }
            }
        }

        // Instances and errors go into one ResolvedInstances; the adapter then rethrows
        // TypeDependencyNotAvailableException from get as MissingDependencyException.
        final ResolvedInstances<T> resolved = ResolvedInstances.matches(service, errors, all);

        return InstanceProviderAdapter.adapt(resolved);
    }

    /**
     * Select the provider type for this qualifier (without instantiation)
     * @param service the qualified service
     * @return the selected type
     */
    public <T> Set<TypeReflection<? extends T>> selectType(final TypeQualifier<T> service) {
        // Looks only at the template's type reflections; externals and the graph's instantiation
        // are not involved.
        return template().types().selectType(service);
    }

    @Override
    public InjectorTemplateImpl template() {
        return template;
    }

    @Override
    public String toString() {
        return name();
    }

    private boolean isIgnored(final TypeQualifier<?> service) {
        return template().types().isIgnored(service);
    }

    /**
     * Resolves the type against the graph and this scope's externals; an empty list means every
     * dependency arc can be met.
     */
    private Collection<DependencyArc> unresolved(final TypeReflection<?> type) {
        final UnresolvedDependencies dependencies = new UnresolvedDependencies(template.graph(), type.type(), externals);

        final List<DependencyArc> unresolved = dependencies.unresolved();

        return unresolved;
    }

    /**
     * Starts from the empty NO_TYPES template; call template(...) on the builder to supply real
     * types.
     */
    public static Builder builder(final String scopeName) {
        return new Builder(scopeName);
    }
}
