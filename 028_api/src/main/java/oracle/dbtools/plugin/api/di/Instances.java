package oracle.dbtools.plugin.api.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * A fixed set of instances, each registered under the service it provides.
 */
public final class Instances implements InstanceLocator {

	/**
	 * An instance with the service it was registered under.
	 */
	public static final class QualifiedInstance<T> {
		/**
		 * Package-private; built only by Instances.
		 */
		QualifiedInstance(TypeQualifier<T> qualifier, T instance) {
			this.qualifier = qualifier;
			this.instance = instance;
		}

		public T get() {
			return instance;
		}

		public TypeQualifier<T> qualifier() {
			return qualifier;
		}

		@Override
		public String toString() {
			return qualifier + "=" + instance;
		}

		private final T instance;
		private final TypeQualifier<T> qualifier;
	}

	/**
	 * Builds {@link Instances}.
	 */
	public static final class Builder implements InstanceLocator {
		private Builder(Map<TypeQualifier<?>, InstanceProvider<?>> entries) {
			// Copied, so building on from modify() leaves the source Instances unchanged.
			this.entries = new LinkedHashMap<>(entries);
		}

		/** Adds the instance to those already registered under the service. */
		public <T> Builder add(TypeQualifier<T> service, T instance) {
			// The existing entry is iterated into a fixed list, so a deferred provider set before
			// resolves here and is replaced by its instances.
			final List<Object> all = new ArrayList<>();
			final InstanceProvider<?> existing = entries.get(service);
			if (existing != null) {
				existing.forEach(all::add);
			}
			all.add(instance);
			// An existing key keeps its place in registration order.
			entries.put(service, resolved(service, all));
			return this;
		}

		public Instances build() {
			return new Instances(entries);
		}

		/**
		 * Takes in the entries of {@code other}; where both hold a service, the other's entry
		 * wins only if {@code override} is true.
		 */
		public Builder merge(Instances other, boolean override) {
			for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : other.entries.entrySet()) {
				// Whole entries are replaced, not combined: on override, the other's instances for
				// a shared service take the place of these.
				if (override || !entries.containsKey(entry.getKey())) {
					entries.put(entry.getKey(), entry.getValue());
				}
			}
			return this;
		}

		@Override
		public <T> InstanceProvider<T> select(TypeQualifier<T> service) {
			return Instances.select(entries, service);
		}

		/** Registers the instance as the only one of its type, unnamed. */
		public <T> Builder set(Class<T> type, T instance) {
			return set(TypeQualifier.provides(type), instance);
		}

		/** Registers the instance as the only one of the service. */
		public <T> Builder set(TypeQualifier<T> service, T instance) {
			// Replaces whatever was registered under the service.
			entries.put(service, resolved(service, Collections.singletonList(instance)));
			return this;
		}

		/**
		 * Registers the provider as the only source of the service.
		 *
		 * @throws DeferredInstanceProviderCycleException if the provider selects from this builder
		 */
		public <T> Builder set(TypeQualifier<T> service, InstanceProvider<T> provider) {
			// A deferred provider that selects from this builder would select itself whenever
			// used; only this direct case is detected.
			if (provider instanceof DeferredInstanceProvider && ((DeferredInstanceProvider<T>) provider).locator() == this) {
				throw new DeferredInstanceProviderCycleException((DeferredInstanceProvider<T>) provider);
			}
			entries.put(service, provider);
			return this;
		}

		private final Map<TypeQualifier<?>, InstanceProvider<?>> entries;
	}

	private Instances(Map<TypeQualifier<?>, InstanceProvider<?>> entries) {
		// Copied, so the builder's later changes do not reach the built instances.
		this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
	}

	public static Builder builder() {
		return new Builder(Collections.emptyMap());
	}

	/** Each service with the provider of its instances, in registration order. */
	public Set<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries() {
		// An unmodifiable view.
		return entries.entrySet();
	}

	/** A builder starting from these instances. */
	public Builder modify() {
		return new Builder(entries);
	}

	/** All the instances registered under the type, whatever their names. */
	public <T> List<QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
		final List<QualifiedInstance<T>> matches = new ArrayList<>();
		for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : entries.entrySet()) {
			// Exact type only: subtypes are not included. Each provider is iterated, so deferred
			// ones are resolved now.
			if (entry.getKey().type() == type) {
				@SuppressWarnings("unchecked")
				final TypeQualifier<T> qualifier = (TypeQualifier<T>) entry.getKey();
				for (Object instance : entry.getValue()) {
					matches.add(new QualifiedInstance<>(qualifier, type.cast(instance)));
				}
			}
		}
		return matches;
	}

	@Override
	public <T> InstanceProvider<T> select(TypeQualifier<T> service) {
		return select(entries, service);
	}

	@Override
	public String toString() {
		return entries.toString();
	}

	/**
	 * A lone matching provider is given as is, so a deferred one stays deferred; several are
	 * joined in registration order.
	 */
	@SuppressWarnings("unchecked")
	private static <T> InstanceProvider<T> select(Map<TypeQualifier<?>, InstanceProvider<?>> entries,
			TypeQualifier<T> service) {
		// Both sides are normalized before matching.
		final TypeQualifier<?> wanted = service.normalize();
		final List<InstanceProvider<?>> matches = new ArrayList<>();
		for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : entries.entrySet()) {
			if (wanted.matches(entry.getKey().normalize())) {
				matches.add(entry.getValue());
			}
		}
		// Returned as is only when its qualifier equals the request exactly; otherwise its
		// instances are copied under the requested qualifier.
		if (matches.size() == 1 && matches.get(0).qualifier().equals(service)) {
			return (InstanceProvider<T>) matches.get(0);
		}
		// With no match, the result is an empty provider, never null.
		final List<Object> all = new ArrayList<>();
		for (InstanceProvider<?> match : matches) {
			// Iterating resolves any deferred provider at selection time.
			match.forEach(all::add);
		}
		return resolved(service, all);
	}

	@SuppressWarnings("unchecked")
	private static <T> InstanceProvider<T> resolved(TypeQualifier<T> service, List<?> instances) {
		return ResolvedInstances.matches(service, Collections.emptyList(), (List<T>) instances);
	}

	private final Map<TypeQualifier<?>, InstanceProvider<?>> entries;
}
