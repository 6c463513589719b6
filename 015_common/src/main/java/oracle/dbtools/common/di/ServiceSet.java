/*
 * Holds the full list of added types and the set of ignored service types, and at construction
 * derives the effective list by dropping every type that provides an ignored service. modify
 * starts a builder from the full list and the ignored services, so later changes combine with
 * earlier ones rather than with the filtered list. load fills a builder from the modules that
 * ServiceLoader finds, adding each module's required modules before the module itself.
 */
package oracle.dbtools.common.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The types a {@link Services} scope makes its services from, less the service types ignored.
 */
public final class ServiceSet {

    /**
     * Builds a {@link ServiceSet}.
     */
    public static final class Builder {

        private Builder(final TypeReflections types, final Set<Class<?>> ignored) {
            // A new builder seeded with the full list, ignored types included, so a set rebuilt
            // through modify can stop ignoring a service and get its types back.
            this.types = TypeReflections.builder().add(types);
            // Copied so that ignore on this builder leaves the ignored services of the set it came
            // from unchanged.
            this.ignored = new LinkedHashSet<>(ignored);
        }

        public Builder add(final Class<?>... types) {
            this.types.add(types);
            return this;
        }

        public Builder add(final TypeReflections types) {
            this.types.add(types);
            return this;
        }

        /**
         * Leave out the types that provide the service type.
         */
        public Builder ignore(final Class<?> service) {
            ignored.add(service);
            return this;
        }

        public ServiceSet build() {
            return new ServiceSet(types.build(), ignored);
        }

        private final TypeReflections.Builder types;
        private final Set<Class<?>> ignored;
    }

    private ServiceSet(final TypeReflections all, final Set<Class<?>> ignored) {
        this.all = all;
        this.ignored = Collections.unmodifiableSet(new LinkedHashSet<>(ignored));
        // With nothing ignored, the full list is used as is. Otherwise a type is kept only if none
        // of the services it provides is ignored, and the kept types stay in their original order.
        if (ignored.isEmpty()) {
            this.types = all;
        } else {
            final List<Class<?>> kept = new ArrayList<>();
            for (final TypeReflection<?> type : all) {
                if (!isIgnored(type)) {
                    kept.add(type.type());
                }
            }
            this.types = TypeReflections.builder().add(kept.toArray(new Class<?>[0])).build();
        }
    }

    public static Builder builder() {
        return new Builder(TypeReflections.builder().build(), Collections.emptySet());
    }

    /**
     * The types of the modules that the class loader lists in
     * {@code META-INF/services/oracle.dbtools.plugin.api.di.DependencyInjectionModule}, each module
     * after the modules it requires, with the modules themselves.
     */
    public static ServiceSet load(final ClassLoader loader) {
        final Map<Class<?>, DependencyInjectionModule> modules = new LinkedHashMap<>();
        final Iterator<DependencyInjectionModule> found = ServiceLoader.load(DependencyInjectionModule.class, loader)
                .iterator();
        // hasNext and next are both inside the try because either can throw
        // ServiceConfigurationError for a bad entry; after logging it, the loop asks for the next
        // entry.
        while (true) {
            try {
                if (!found.hasNext()) {
                    break;
                }
                final DependencyInjectionModule module = found.next();
                // When two entries name the same module class, the first instance found is the one
                // kept.
                modules.putIfAbsent(module.getClass(), module);
            } catch (final ServiceConfigurationError e) {
                // a listed module that is not in this installation is left out
                FallbackLog.log().fine(e.getMessage());
            }
        }
        final Builder builder = builder();
        // Shared across the whole recursion so each module class is added once, even when several
        // modules require it.
        final Set<Class<?>> added = new LinkedHashSet<>();
        for (final DependencyInjectionModule module : modules.values()) {
            add(module, modules, added, builder);
        }
        return builder.build();
    }

    /**
     * The set made of the given types.
     */
    public static ServiceSet types(final Iterable<Class<?>> types) {
        final Builder builder = builder();
        for (final Class<?> type : types) {
            builder.add(type);
        }
        return builder.build();
    }

    public Builder modify() {
        return new Builder(all, ignored);
    }

    /**
     * The types, less those ignored.
     */
    public TypeReflections types() {
        return types;
    }

    @Override
    public String toString() {
        return "ServiceSet [types=" + types + ", ignored=" + ignored + "]";
    }

    private boolean isIgnored(final TypeReflection<?> type) {
        for (final TypeQualifier<?> provided : type.provides()) {
            if (ignored.contains(provided.type())) {
                return true;
            }
        }
        return false;
    }

    private static void add(final DependencyInjectionModule module,
            final Map<Class<?>, DependencyInjectionModule> modules, final Set<Class<?>> added, final Builder builder) {
        // Marking a module before visiting its requirements also stops a cycle from recursing
        // forever. For example, if A requires B and B requires A: visiting A marks A, then visits
        // B, which skips A and adds B; then A is added.
        if (!added.add(module.getClass())) {
            return;
        }
        for (final Class<? extends DependencyInjectionModule> required : module.dependencies()) {
            final DependencyInjectionModule dependency = modules.get(required);
            // A required module that ServiceLoader did not find is skipped rather than failing the
            // load.
            if (dependency != null) {
                add(dependency, modules, added, builder);
            }
        }
        // The module class goes in after its requirements' types and before the types it lists
        // itself.
        builder.add(module.getClass());
        builder.add(module.types());
    }

    private final TypeReflections all;
    private final Set<Class<?>> ignored;
    private final TypeReflections types;
}
