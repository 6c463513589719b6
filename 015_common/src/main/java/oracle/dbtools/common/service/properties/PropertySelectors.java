/*
 * Turns the name/value pairs declared by a {@link Properties} annotation on a class into selectors
 * that accept or reject service classes. Callers add these selectors to a {@link
 * ServiceSelectors.ServiceSelectorBuilder}, which combines everything it holds into one selector.
 * Each selector reads the class's annotation again on every {@code apply} call, through {@code
 * properties(Class)}. A class with no annotation yields an empty array, so it fails any selector
 * that asks for something.
 */
package oracle.dbtools.common.service.properties;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Selector;

/**
 * Selectors on {@link Properties}.
 */
public abstract class PropertySelectors {

    private PropertySelectors() {
        // Utility class
    }

    /**
     * Adds the selector to the given builder and returns that same builder, so calls can be
     * chained; no new builder is created.
     */
    public static ServiceSelectors.ServiceSelectorBuilder has(final ServiceSelectors.ServiceSelectorBuilder selectors,
            final AssociativeArray<String, String> properties) {
        selectors.and(new HasProperties(properties));
        return selectors;
    }

    public static ServiceSelectors.ServiceSelectorBuilder has(final ServiceSelectors.ServiceSelectorBuilder selectors,
            final String propertyName) {
        selectors.and(new HasPropertyNamed(propertyName));
        return selectors;
    }

    public static AssociativeArray<String, String> properties(final Class<?> type) {
        final Properties propertiesDef = type.getAnnotation(Properties.class);
        if (propertiesDef == null) {
            return AssociativeArrays.empty();
        }

        final Property[] props = propertiesDef.value();
        final AssociativeArrays.Builder<String, String> properties = AssociativeArrays.builder();
        for (final Property p : props) {
            properties.add(p.name(), p.value());
        }

        return properties.build();
    }

    public static class HasProperties implements Selector<Class<?>> {

        private final AssociativeArray<String, String> properties;

        HasProperties(final AssociativeArray<String, String> properties) {
            this.properties = properties;
        }

        @Override
        public Boolean apply(final Class<?> type) {
            // The class's declared properties are compared with the required ones through {@code
            // AssociativeArrays.contains}, which decides the match.
            final AssociativeArray<String, String> properties = PropertySelectors.properties(type);
            return AssociativeArrays.contains(properties, this.properties);
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("HasProperties [properties=");
            builder.append(properties);
            builder.append("]");
            return builder.toString();
        }

    }

    public static class HasPropertyNamed implements Selector<Class<?>> {

        private final String propertyName;

        public HasPropertyNamed(final String propertyName) {
            this.propertyName = propertyName;
        }

        @Override
        public Boolean apply(final Class<?> type) {
            final AssociativeArray<String, String> properties = PropertySelectors.properties(type);
            // Only the presence of a non-null value counts; an unannotated class gives an empty
            // array, so the lookup returns null and the class is rejected.
            return properties.get(propertyName) != null;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("HasPropertyNamed [propertyName=");
            builder.append(propertyName);
            builder.append("]");
            return builder.toString();
        }

    }

}
