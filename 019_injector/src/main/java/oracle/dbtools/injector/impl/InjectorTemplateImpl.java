/*
 * Holds the immutable configuration that injectors share: a dependency graph over reflected types,
 * a reporter for failed optional or multiple injections, and singleton annotation rules. Its
 * Builder starts empty or from an existing template and collects types and annotations. On build
 * it first builds the graph, then binds the annotations to the graph's types. Equality uses only
 * the graph and the annotations, so two templates that differ only in the failure reporter compare
 * equal.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.util.Objects;

import oracle.dbtools.injector.InjectionFailures;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A reusable template that can be used to create an {@code Injector} with a given injection context extension and singleton behavior.
 */
public class InjectorTemplateImpl implements InjectorTemplate {

    static class Builder implements InjectorTemplate.Builder {

        protected final DependencyGraph.Builder graph;

        protected InjectionFailures injectionFailures;

        protected final SingletonAnnotations.Builder singletonAnnotations;

        protected Builder(final InjectorTemplateImpl existing) {
            // A null existing template gives a graph over NO_TYPES, no singleton annotations and
            // the logging failure reporter; otherwise the graph and annotations are copied through
            // their own modify, and the reporter is reused.
            graph = existing == null ? DependencyGraph.builder().types(NO_TYPES) : existing.graph().modify();
            singletonAnnotations =
                    existing == null ? SingletonAnnotations.empty().modify()
                            : existing.singletonAnnotations().modify();
            injectionFailures = existing == null ? InjectorLog.failures() : existing.injectionFailures();
        }

        @Override
        public InjectorTemplateImpl build() {
            // The graph is built first because the singleton annotations are bound to its final
            // types.
            final DependencyGraph graph = this.graph.build();

            final SingletonAnnotations singletonAnnotations =
                    this.singletonAnnotations.types(graph.types()).build();

            final InjectorTemplateImpl template = new InjectorTemplateImpl(
                    graph,
                    injectionFailures,
                    singletonAnnotations
            );

            return template;
        }

        @Override
        public Builder injectionFailures(final InjectionFailures injectionFailures) {
            this.injectionFailures = injectionFailures;

            return this;
        }

        @Override
        public Builder singletonAnnotation(
                final Class<? extends Annotation> annotation,
                final boolean delegateToParent
        ) {
            // The delegateToParent flag is stored with the annotation and passed on unchanged.
            singletonAnnotations.singletonAnnotation(annotation, delegateToParent);

            return this;
        }

        @Override
        public Builder types(final TypeReflections types) {
            graph.types(types);

            return this;
        }
    }

    /**
     * Empty reflections used as the starting type set of a new template builder.
     */
    private static final TypeReflections NO_TYPES = TypeReflections.builder().build();

    /**
     * Returns a builder for a new, initially empty template.
     */
    static Builder builder() {
        return new Builder(null);
    }

    private final DependencyGraph graph;

    /**
     * Reported when qualified injections cannot be met
     */
    private final transient InjectionFailures injectionFailures;

    private final SingletonAnnotations singletonAnnotations;

    //
    // An injection template. Maintain the minimal information that's needed to define the behavior of an injector.
    //

    InjectorTemplateImpl(
            final DependencyGraph graph,
            final InjectionFailures injectionFailures,
            final SingletonAnnotations singletonAnnotations
    ) {
        this.graph = graph;
        this.singletonAnnotations = singletonAnnotations;
        this.injectionFailures = injectionFailures;
    }

    /**
     * The failure reporter is left out here and in hashCode, so equal templates always have equal
     * hashes.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof InjectorTemplateImpl)) {
            return false;
        }

        final InjectorTemplateImpl other = (InjectorTemplateImpl)obj;

        return
            Objects.equals(graph, other.graph)
            &&
            Objects.equals(singletonAnnotations, other.singletonAnnotations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(graph, singletonAnnotations);
    }

    @Override
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * Types come from the graph, so the template and its graph report the same set.
     */
    @Override
    public TypeReflections types() {
        return graph.types();
    }

    DependencyGraph graph() {
        return graph;
    }

    InjectionFailures injectionFailures() {
        return injectionFailures;
    }

    SingletonAnnotations singletonAnnotations() {
        return singletonAnnotations;
    }

    /**
     * Binds a new named singleton builder to the annotations passed in, not to this template's
     * own.
     */
    Singletons.Builder singletons(final String name, final SingletonAnnotations singletonAnnotations) {
        final Singletons.Builder singletons =
            Singletons
                .builder(name)
                .singletonAnnotations(singletonAnnotations);

        return singletons;
    }
}
