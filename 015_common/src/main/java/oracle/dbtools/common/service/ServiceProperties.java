package oracle.dbtools.common.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;

/**
 * The properties a {@link Service} declares; given to its {@code activate} and
 * {@code deactivate} methods.
 */
public final class ServiceProperties {

    ServiceProperties(final Map<String, String> properties) {
        // Copied and unmodifiable; declaration order is kept.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * @return the value of the property, or null
     */
    public String get(final String name) {
        return properties.get(name);
    }

    /**
     * @return the value of the property the service's class declares, or null
     */
    public static String get(final Object service, final String name) {
        // Reads the annotation of the object's runtime class; a null object gives null.
        return service == null ? null : of(service.getClass()).get(name);
    }

    static ServiceProperties of(final Class<?> type) {
        final Map<String, String> properties = new LinkedHashMap<>();
        final Service service = type.getAnnotation(Service.class);
        if (service != null) {
            for (final Property property : service.properties()) {
                // A name declared twice keeps its last value.
                properties.put(property.name(), property.value());
            }
        }
        return new ServiceProperties(properties);
    }

    /**
     * Matched by the locator against the pairs a reference asks for.
     */
    Map<String, String> asMap() {
        return properties;
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    private final Map<String, String> properties;
}
