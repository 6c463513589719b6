package oracle.dbtools.common.service.properties;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;

/**
 * Utilities for selecting services.
 */
public class ServiceSelectors {

    /**
     * Create a new instance.
     */
    @Inject
    ServiceSelectors() {
        // Nothing
    }

    /**
     * Return those elements of {@code services} that meet the criteria specified in {@code query}.
     *
     * @param services the service objects (to be filtered)
     * @param query the query (by class) to be used to select subsets of {@code services}
     * @param <T> the type of service objects
     * @return the filtered list of services
     */
    public <T> Iterable<T> select(final Iterable<T> services, final Selector<Class<?>> query) {
        // The query is applied to each service's runtime class, not to the service object itself.
        return Iterables.select(services, new SelectByClass<>(query));
    }

    /**
     * Return those elements of {@code services} that meet the criteria specified in {@code query}.
     *
     * @param services the service objects (to be filtered)
     * @param query the query (by class) to be used to select subsets of {@code services}
     * @param <T> the type of service objects
     * @return the filtered list of services
     */
    public <T> Iterable<T> select(final Iterable<T> services, final ServiceSelectorBuilder query) {
        // Builds the query once, so selectors added to the builder afterwards do not affect this
        // call.
        return select(services, query.build());
    }

    /**
     * Create a new builder.
     *
     * @return the builder
     */
    public ServiceSelectorBuilder serviceSelectorBuilder() {
        return new ServiceSelectorBuilder();
    }

    /**
     * Matches a class carrying the given annotation, optionally searching its superclasses as
     * well.
     */
    public static class HasAnnotation implements Selector<Class<?>> {

        private final Class<? extends Annotation> annotation;
        private final boolean inherited;

        public HasAnnotation(final Class<? extends Annotation> annotation, final boolean inherited) {
            this.annotation = annotation;
            this.inherited = inherited;
        }

        @Override
        public Boolean apply(final Class<?> type) {
            Boolean result = Boolean.FALSE;
            if (inherited) {
                Class<?> currentType = type;
                // Walks up the superclass chain until a match is found. Object itself is never
                // tested. An interface type has a null superclass, so the loop would reach null
                // and fail there.
                while (!result && Object.class != currentType) {
                    result = currentType.isAnnotationPresent(annotation);
                    currentType = currentType.getSuperclass();
                }
            } else {
                // isAnnotationPresent already includes annotations marked @Inherited, even in this
                // non-inherited branch.
                result = type.isAnnotationPresent(annotation);
            }

            return result;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("HasAnnotation [annotation=");
            builder.append(annotation);
            builder.append(", inherited=");
            builder.append(inherited);
            builder.append("]");
            return builder.toString();
        }

    }

    /**
     * Collects selectors that must all match. Each call mutates and returns this same builder, so
     * it is not meant to be shared between queries.
     */
    public static class ServiceSelectorBuilder {

        public ServiceSelectorBuilder and(final Selector<Class<?>> selector) {
            selectors.add(selector);
            return this;
        }

        public Selector<Class<?>> build() {
            // Combines every collected selector with a logical and. The builder keeps its list, so
            // later additions affect later builds.
            return Selectors.and(selectors);
        }

        public ServiceSelectorBuilder hasAnnotation(final Class<? extends Annotation> annotation, final boolean inherited) {
            return and(new HasAnnotation(annotation, inherited));
        }

        private final List<Selector<Class<?>>> selectors = new ArrayList<>();

    }

    /**
     * Adapts a class-based query so that it can filter service instances.
     */
    private static final class SelectByClass<T> implements Selector<T> {

        private final Selector<Class<?>> query;

        private SelectByClass(final Selector<Class<?>> query) {
            this.query = query;
        }

        @Override
        public Boolean apply(final T service) {
            final Class<?> type = service.getClass();
            return query.apply(type);
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("SelectByClass [query=");
            builder.append(query);
            builder.append("]");
            return builder.toString();
        }

    }

}
