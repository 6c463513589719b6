package oracle.dbtools.common.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;

/**
 * Finds the {@link Service} classes listed in {@code META-INF/oracle.dbtools.common.services}
 * (the list the build's annotation processor writes) and hands out one instance of each.
 * <p>
 * An instance is made on first use with its no argument constructor; its {@link Reference}
 * fields are then set to the services of their types, its {@code activate(ServiceProperties)}
 * method, if it has one, is called, and then its {@code activated} methods, given the services of
 * their parameter types. A service whose activation throws
 * {@link NotAvailableException} is left out. Services of higher {@link Service#priority()} come
 * first.
 * </p>
 */
public abstract class ServiceLocator {

    private ServiceLocator() {
        // Utility class
    }

    /**
     * Load the list of services the class loader can see, replacing any loaded before.
     */
    public static synchronized void setup(final ClassLoader loader) {
        // Services loaded before are deactivated first, so calling setup again makes fresh
        // instances.
        teardown();
        final List<Entry> found = new ArrayList<>();
        try {
            // Every list the loader sees is read, one per jar, and all of them are merged.
            final Enumeration<URL> lists = loader.getResources(SERVICES);
            while (lists.hasMoreElements()) {
                final URL list = lists.nextElement();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        final String name = line.trim();
                        // Blank lines and lines starting with # are skipped; a name listed twice
                        // gives two entries and two instances.
                        if (!name.isEmpty() && !name.startsWith("#")) {
                            load(loader, name, found);
                        }
                    }
                }
            }
        } catch (final IOException e) {
            // A read failure leaves no services, since teardown has already emptied the list.
            throw new ServiceLocatorException("Cannot read " + SERVICES, e);
        }
        // Highest priority first; the sort is stable, so priorities 0, 5, 0 become 5, 0, 0 with
        // the zeros in list order.
        found.sort((a, b) -> Integer.compare(b.service.priority(), a.service.priority()));
        // Published whole through the volatile field, so readers iterate without holding the lock.
        entries = Collections.unmodifiableList(found);
    }

    /**
     * Deactivate the active services and forget them all.
     */
    public static synchronized void teardown() {
        // Deactivates in reverse of list order, lowest priority first.
        final List<Entry> active = new ArrayList<>(entries);
        Collections.reverse(active);
        for (final Entry entry : active) {
            entry.deactivate();
        }
        entries = Collections.emptyList();
    }

    /**
     * Activate the services marked {@link Service#immediate()}.
     */
    public static void activateImmediates() {
        // Has no effect before setup. Services that turn out unavailable are skipped without
        // notice.
        for (final Entry entry : entries) {
            if (entry.service.immediate()) {
                entry.instance();
            }
        }
    }

    /**
     * @return the first available service of the type, or null when there is none
     */
    public static <T> T acquire(final Class<T> type) {
        return acquire(type, new String[0]);
    }

    /**
     * @param properties pairs of property names and values the service must declare
     * @return the first available service of the type declaring the properties, or null
     */
    public static <T> T acquire(final Class<T> type, final String... properties) {
        // select makes and activates every matching service, not only the first one returned.
        for (final T service : select(type, properties)) {
            return service;
        }
        return null;
    }

    /**
     * @return all the available services of the type
     */
    public static <T> Iterable<T> acquireAll(final Class<T> type) {
        return select(type, new String[0]);
    }

    private static <T> List<T> select(final Class<T> type, final String[] properties) {
        final Map<String, String> wanted = new LinkedHashMap<>();
        // Names and values alternate; a trailing name without a value is ignored, and a repeated
        // name keeps its last value.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            wanted.put(properties[i], properties[i + 1]);
        }
        final List<T> services = new ArrayList<>();
        for (final Entry entry : entries) {
            // Every wanted pair must be declared with an equal value; no wanted pairs matches
            // every service.
            if (entry.provides(type) && entry.properties.asMap().entrySet().containsAll(wanted.entrySet())) {
                final Object instance = entry.instance();
                // Unavailable services give null and are left out.
                if (instance != null) {
                    services.add(type.cast(instance));
                }
            }
        }
        return services;
    }

    private static void load(final ClassLoader loader, final String name, final List<Entry> found) {
        try {
            // Not initialized here, so a class's static initializers run only once its instance is
            // made.
            final Class<?> type = Class.forName(name, false, loader);
            final Service service = type.getAnnotation(Service.class);
            // Interfaces and abstract classes count as abstract, so they are never listed.
            if (service != null && !Modifier.isAbstract(type.getModifiers())) {
                found.add(new Entry(type, service));
            }
        } catch (final ClassNotFoundException | LinkageError e) {
            // One class that fails to load does not stop setup; it is logged and skipped.
            FallbackLog.log().fine("Service not loaded: " + name + ": " + e);
        }
    }

    /**
     * A listed service and, once made, its instance.
     */
    private static final class Entry {

        Entry(final Class<?> type, final Service service) {
            this.type = type;
            this.service = service;
            this.properties = ServiceProperties.of(type);
            this.provides = service.provides();
        }

        /**
         * A service that names what it provides is found for exactly those types; one that names
         * none, for every type it is.
         */
        boolean provides(final Class<?> wanted) {
            if (provides.length == 0) {
                // With no provides, any supertype matches. Otherwise the type must equal a listed
                // one: providing Foo is not found for Object.
                return wanted.isAssignableFrom(type);
            }
            for (final Class<?> provided : provides) {
                if (wanted == provided) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return the instance, made and activated on first use; null when the service is not
         *         available
         */
        synchronized Object instance() {
            // Unavailability sticks for the life of this entry; only a new setup tries again.
            if (unavailable) {
                return null;
            }
            if (instance == null) {
                // Synchronized is reentrant, so a service needing itself, directly or through
                // others, re-enters on the same thread and is caught here.
                if (activating) {
                    throw new ServiceLocatorException("Cyclic reference to service " + type.getName(), null);
                }
                activating = true;
                try {
                    final Constructor<?> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    final Object made = constructor.newInstance();
                    // References are set before activate, so activate can use them; activated
                    // methods run after.
                    inject(made);
                    invoke(made, "activate");
                    activated(made);
                    // Assigned only once every step succeeds, so a failure leaves no half-made
                    // instance and the next call retries.
                    instance = made;
                } catch (final InvocationTargetException e) {
                    // A NotAvailableException from the constructor, activate or an activated
                    // method marks the service unavailable rather than failing.
                    if (e.getCause() instanceof NotAvailableException) {
                        unavailable = true;
                        return null;
                    }
                    throw new ServiceLocatorException("Cannot activate service " + type.getName(), e.getCause());
                } catch (final ReflectiveOperationException e) {
                    throw new ServiceLocatorException("Cannot make service " + type.getName(), e);
                } finally {
                    // Cleared on every outcome so a retry after a failure is not taken for a
                    // cycle.
                    activating = false;
                }
            }
            return instance;
        }

        /**
         * A service never made is not deactivated. A failing deactivate is logged and the instance
         * is forgotten anyway.
         */
        synchronized void deactivate() {
            if (instance != null) {
                try {
                    invoke(instance, "deactivate");
                } catch (final ReflectiveOperationException e) {
                    FallbackLog.log().warning(e);
                }
                instance = null;
            }
        }

        private void inject(final Object made) throws IllegalAccessException {
            // Superclasses are walked, so inherited private reference fields are set too.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Field field : c.getDeclaredFields()) {
                    final Reference reference = field.getAnnotation(Reference.class);
                    if (reference != null) {
                        final List<String> pairs = new ArrayList<>();
                        for (final Property property : reference.properties()) {
                            pairs.add(property.name());
                            pairs.add(property.value());
                        }
                        field.setAccessible(true);
                        // The field is set to null when no service of its type and properties
                        // exists.
                        field.set(made, acquire(field.getType(), pairs.toArray(new String[0])));
                    }
                }
            }
        }

        /**
         * Calls the {@code activated} methods of the class and its superclasses, each given the
         * services of its parameter types.
         */
        private void activated(final Object target) throws ReflectiveOperationException {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Method method : c.getDeclaredMethods()) {
                    // Any visibility and parameter list qualifies. Superclass methods run after
                    // subclass ones, and getDeclaredMethods gives no set order. Because invoke
                    // dispatches virtually, a subclass override runs once for each declaration.
                    if (method.getName().equals("activated") && !Modifier.isStatic(method.getModifiers())) {
                        final Class<?>[] types = method.getParameterTypes();
                        final Object[] services = new Object[types.length];
                        for (int i = 0; i < types.length; ++i) {
                            // Each parameter gets the first service of its type, or null.
                            services[i] = acquire(types[i]);
                        }
                        method.setAccessible(true);
                        method.invoke(target, services);
                    }
                }
            }
        }

        /**
         * Calls {@code name(ServiceProperties)} of the most derived class declaring it.
         */
        private void invoke(final Object target, final String name) throws ReflectiveOperationException {
            // Only the most derived declaration is called; a class with none is passed over
            // silently.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                final Method method;
                try {
                    method = c.getDeclaredMethod(name, ServiceProperties.class);
                } catch (final NoSuchMethodException e) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(target, properties);
                return;
            }
        }

        private boolean activating;
        private Object instance;
        final ServiceProperties properties;
        private final Class<?>[] provides;
        final Service service;
        private final Class<?> type;
        private boolean unavailable;
    }

    private static final String SERVICES = "META-INF/oracle.dbtools.common.services";

    /**
     * Volatile because acquire and activateImmediates read it without the lock.
     */
    private static volatile List<Entry> entries = Collections.emptyList();
}
