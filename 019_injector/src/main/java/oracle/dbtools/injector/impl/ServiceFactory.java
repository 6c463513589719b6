/*
 * Creates injected instances for one scope: newInstance asks the scope's singleton store, whose
 * creation callback is InstanceFactory, which resolves every dependency arc the graph lists for
 * the type into an Instances builder and then builds the type through its reflective instantiator
 * against those values. Arcs are met from values already resolved, a deferred provider, externally
 * supplied instances, or graph implementations created through ResolvedSingletons, which shares
 * the scope's cache but builds against the dependencies resolved so far. Failures of optional or
 * multiple dependencies are recorded in the template's InjectionFailures instead of being thrown.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.injector.Factory;
import oracle.dbtools.injector.InjectionFailures;
import oracle.dbtools.plugin.api.di.DeferredInstanceProvider;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeInstantiator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

class ServiceFactory implements Factory {

    ServiceFactory(InjectorTemplateImpl template, InstanceLocator deferredLocator, InstanceLocator externals,
            Singletons.Builder singletons) {
        this.failures = template.injectionFailures();
        this.graph = template.graph();
        // Must exist before the singletons are built, since it becomes their creation factory.
        this.instanceFactory = new InstanceFactory();
        this.externals = externals;
        this.singletons = singletons.singletonAnnotations(template.singletonAnnotations()).factory(instanceFactory)
                .build();
        this.deferredLocator = deferredLocator;
    }

    @Override
    public <T> T newInstance(Class<T> type) {
        // Goes through the singleton store, so a type already cached in this scope is returned
        // instead of being built again.
        return type.cast(singletons.get(type));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Injectables [graph=");
        builder.append(graph);
        builder.append(", providers=");
        builder.append(externals);
        builder.append("]");
        return builder.toString();
    }

    InjectionFailures injectionFailures() {
        return failures;
    }

    String scopeName() {
        return singletons.scopeName();
    }

    Singletons singletons() {
        return singletons;
    }

    /**
     * Two steps: resolve every dependency the graph lists for the type, then build the type
     * against the resulting locator.
     */
    private Object instantiate(Class<?> type) {
        InstanceLocator resolved = resolveDependencies(type, externals);
        Factory factory = new ResolvedDependenciesFactory(resolved);
        Object instance = factory.newInstance(type);
        return instance;
    }

    private Object instantiate(Class<?> type, InstanceLocator dependencies) {
        try {
            TypeReflection<?> typeReflection = graph.types().forType(type);
            TypeInstantiator<?> instantiator = typeReflection.instantiator();
            // A TypeDependencyNotAvailableException from load is rethrown as an instantiation
            // error naming the type.
            Object instance = instantiator.load(dependencies);
            return instance;
        }
        catch (TypeDependencyNotAvailableException e) {
            throw DependencyInjectionException.instantationError(type, e);
        }
    }

    /**
     * Returns the resolved locator only if no direct dependency is missing after the last indirect
     * arc; otherwise throws, naming every missing direct dependency seen. Example: direct X
     * missing, indirect Y, direct Z resolved returns normally, because Y clears the pending list;
     * if Z were also missing, pending would be [Z] while allUnresolved keeps [X, Z], so the
     * message names X with Z as a child.
     */
    private final InstanceLocator resolveDependencies(Class<?> type, InstanceLocator externals) {
        List<MissingDependency> allUnresolved = new ArrayList<>();
        List<MissingDependency> unresolved = new ArrayList<>();
        Instances.Builder resolved = Instances.builder();
        Factory factory = new ResolvedDependenciesFactory(resolved);
        // Objects created through this store draw on `resolved` as it stands at that moment, while
        // still sharing the scope's singleton cache.
        SingletonsBase singletons = new ResolvedSingletons(this.singletons, factory);

        Iterable<TypeDependencies> allDependencies = graph.allDependencies(type);
        for (TypeDependencies dependenciesForType : allDependencies) {
            Class<?> dependencyType = dependenciesForType.type();
            if (dependenciesForType.isEmpty()) {
                // No dependencies for this type.
                continue;
            }

            for (DependencyArc arc : dependenciesForType.arcs()) {
                TypeQualifier<?> service = arc.dependency().qualifier();
                // A qualifier that already has a value, for example from an earlier arc, is not
                // resolved again.
                InstanceProvider<?> target = resolved.select(service);
                boolean isResolved = target.isAvailable();

                if (!isResolved) {
                    if (arc.viaProvider()) {
                        // Provider-style arcs are always satisfied with a lazy provider backed by
                        // the deferred locator, so nothing is created for them now.
                        resolved.set(service, (InstanceProvider) DeferredInstanceProvider.from(service, deferredLocator));
                        isResolved = true;
                    }
                    else {
                        boolean singleDependency = !arc.hasMultiple();

                        List<Object> instances = new ArrayList<>();
                        // Externally supplied instances come first; a single dependency takes only
                        // the first match.
                        Iterable<?> externs = resolveExternals(externals, arc);
                        if (externs != null) {
                            for (Object extern : externs) {
                                instances.add(extern);
                                if (singleDependency) {
                                    break;
                                }
                            }
                        }

                        // Graph implementations are tried in order until a single dependency has
                        // one instance; for a multiple dependency every implementation is tried.
                        for (Iterator<Class<?>> implementations = arc.implementations().iterator(); implementations.hasNext()
                                && !(instances.size() > 0 && singleDependency);) {
                            Class<?> provider = implementations.next();
                            Object instance = null;
                            try {
                                // The throw is caught just below, so it is handled like any other
                                // creation failure of this provider.
                                if (provider == arc.dependency().type() && !graph.contains(provider)) {
                                    /*
                                     * The provider is unspecified - and the dependency has the same type. 
                                     * If the type is available of the graph, the dependency can be resolved.
                                     * If the type is *not* available in the graph - this just means that
                                     * there is no implementation of the request type, but this is known
                                     * (despite this being a runtime exception).
                                     */
                                    throw MissingDependencyException.noProvider(dependencyType.getName(), service);
                                }
                                
                                // If creation throws, instance stays null and this provider adds
                                // nothing.
                                instance = singletons.get(provider);
                            }
                            catch (DependencyInjectionException e) {
                                // This failure can be suppressed due to @Multiple
                                if (arc.hasMultiple()) {
                                    failures.multipleInjectionFailed(arc.type(), provider, e);
                                }
                                else {
                                    // Direct dependencies cannot be suppressed, but one whose own dependency is
                                    // missing stays unresolved, as a missing external one does, for an optional
                                    // arc above it to forgo.
                                    if (arc.isDirectDependency() && !(e instanceof MissingDependencyException)) {
                                        throw e;
                                    }
                                    failures.optionalInjectionFailed(arc.type(), provider, e);
                                }
                            }
                            if (instance != null) {
                                instances.add(instance);
                            }
                        }

                        @SuppressWarnings("unchecked")
                        TypeQualifier<Object> unchecked = (TypeQualifier<Object>) service;
                        // A multiple dependency counts as resolved even with no instances, leaving
                        // it with no values; a single one needs at least one instance.
                        isResolved = arc.hasMultiple() || instances.size() > 0;
                        if (isResolved) {
                            for (Object instance : instances) {
                                resolved.add(unchecked, instance);
                            }
                        }
                    }
                }

                // Only direct dependencies are tracked as missing; an unresolved indirect arc goes
                // into neither list.
                if (!isResolved && arc.isDirectDependency()) {
                    MissingDependency missing = new MissingDependency(dependencyType, arc);
                    unresolved.add(missing);
                    allUnresolved.add(missing);
                }

                if (!arc.isDirectDependency()) {
                    // An indirect dependency resets the unresolved list; only direct
                    // dependencies missing after it cause resolution to fail.
                    unresolved.clear();
                }
            }
        }

        if (unresolved.isEmpty()) {
            return resolved;
        }

        // The head of allUnresolved, the first missing direct dependency, becomes the main subject
        // of the message.
        throw MissingDependencyException.noProvider(allUnresolved);
    }

    private Iterable<?> resolveExternals(InstanceLocator externals, DependencyArc arc) {
        // The caller also copes with a null result, treating it as no external matches.
        Iterable<?> matches = externals.select(arc.constraints());
        return matches;
    }

    private class InstanceFactory implements Factory {

        @Override
        public <T> T newInstance(Class<T> type) {
            return type.cast(instantiate(type));
        }
    }

    /**
     * Builds each requested type against one fixed locator instead of resolving its dependencies
     * again.
     */
    private class ResolvedDependenciesFactory implements Factory {
        ResolvedDependenciesFactory(InstanceLocator resolved) {
            this.resolved = resolved;
        }

        @Override
        public <T> T newInstance(Class<T> type) {
            Object instance = instantiate(type, resolved);
            return type.cast(instance);
        }

        private final InstanceLocator resolved;
    }

    /**
     * Leaves caching and lookup to the parent store, so instances made during resolution are
     * shared across the scope, and replaces only how new instances are made.
     */
    private final class ResolvedSingletons extends SingletonsBase {
        private ResolvedSingletons(SingletonsBase parent, Factory factory) {
            super(parent);
            this.factory = factory;
            this.parent = parent;
        }

        @Override
        protected Object cache(Class<?> type, Object instance) {
            return parent.cache(type, instance);
        }

        @Override
        protected Object existing(Class<?> type) {
            return parent.existing(type);
        }

        @Override
        protected Object newInstance(Class<?> type) {
            return factory.newInstance(type);
        }

        private final Factory factory;
        private final SingletonsBase parent;
    }

    private final InstanceLocator deferredLocator;
    private final InstanceLocator externals;
    private final InjectionFailures failures;
    private final DependencyGraph graph;
    private final InstanceFactory instanceFactory;
    private final Singletons singletons;
}
