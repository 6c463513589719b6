package oracle.dbtools.plugin.api.types;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.Instances;

/**
 * The reflections of the types an application is made of: what each provides, what it needs and
 * how to make it, and the constant values its static fields provide.
 */
public final class TypeReflections implements TypeLocator, Iterable<TypeReflection<?>> {

	/**
	 * Builds {@link TypeReflections}; a type added twice is kept once.
	 */
	public static final class Builder {
		/**
		 * Instances come only from builder() or modify().
		 */
		private Builder() {
		}

		/** Adds the reflections of the types. */
		public Builder add(Class<?>... types) {
			for (Class<?> type : types) {
				// A type already present is neither reflected again nor moved; order is that of
				// first addition.
				reflections.computeIfAbsent(type, TypeReflections::reflect);
			}
			return this;
		}

		/** Adds all the reflections of {@code types}. */
		public Builder add(TypeReflections types) {
			for (TypeReflection<?> type : types) {
				// Entries already in this builder win over those of types.
				reflections.putIfAbsent(type.type(), type);
			}
			return this;
		}

		public TypeReflections build() {
			// The constructor copies the map, so later adds do not change what was built.
			return new TypeReflections(reflections);
		}

		private final Map<Class<?>, TypeReflection<?>> reflections = new LinkedHashMap<>();
	}

	/**
	 * Makes a type by its constructor, from the dependencies selected in the locator.
	 */
	private static final class ConstructorInstantiator<T> extends TypeInstantiator<T> {
		ConstructorInstantiator(TypeDependencies<T> dependencies) {
			// The type is taken from the dependencies, which are what load() uses.
			super(dependencies.type(), false);
			this.dependencies = dependencies;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal by type alone; the dependencies do not take part.
			return obj instanceof ConstructorInstantiator && type() == ((ConstructorInstantiator<?>) obj).type();
		}

		@Override
		public int hashCode() {
			return type().hashCode();
		}

		@Override
		public T load(InstanceLocator scope) throws TypeDependencyNotAvailableException {
			return dependencies.newInstance(scope);
		}

		private final TypeDependencies<T> dependencies;
	}

	private TypeReflections(Map<Class<?>, TypeReflection<?>> reflections) {
		// Copied, then wrapped, so the builder's later changes cannot reach this map; the order of
		// addition is kept.
		this.reflections = Collections.unmodifiableMap(new LinkedHashMap<>(reflections));
		final Instances.Builder singletons = Instances.builder();
		// Constants are gathered once, here. Several fields under one service are kept together,
		// in order.
		for (TypeReflection<?> type : this.reflections.values()) {
			for (TypeConstantField<?> field : type.constantFields()) {
				add(singletons, field);
			}
		}
		this.singletons = singletons.build();
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A builder holding these types, to add more.
	 */
	public Builder modify() {
		return builder().add(this);
	}

	/**
	 * The lookup used to make the constructor handles of the types.
	 */
	public static MethodHandles.Lookup lookup() {
		// The lookup has the access of TypeReflections, not that of the caller.
		return MethodHandles.lookup();
	}

	/** Whether the type is one of these. */
	public boolean contains(Class<?> type) {
		return reflections.containsKey(type);
	}

	@Override
	public boolean equals(Object obj) {
		// Map equality ignores order, so the same types added in another order are equal.
		return obj instanceof TypeReflections && reflections.equals(((TypeReflections) obj).reflections);
	}

	@Override
	public int hashCode() {
		return reflections.hashCode();
	}

	/**
	 * Whether the service is one no type is selected for: general types every class may
	 * implement, such as {@link Object}, {@link Serializable}, {@link Cloneable} and
	 * {@link Comparable}.
	 */
	public boolean isIgnored(TypeQualifier<?> service) {
		// Exact classes only: a subinterface of Comparable, for one, is not ignored.
		return IGNORED.contains(service.type());
	}

	@Override
	public Iterator<TypeReflection<?>> iterator() {
		return reflections.values().iterator();
	}

	/**
	 * The reflections providing the service, highest {@link oracle.dbtools.plugin.api.di.annotations.Priority
	 * priority} first.
	 */
	@Override
	public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier) {
		final List<TypeReflection<? extends T>> matches = new ArrayList<>();
		// An ignored service matches nothing, not every type.
		if (!isIgnored(qualifier)) {
			for (TypeReflection<?> type : reflections.values()) {
				if (qualifier.matches(type)) {
					@SuppressWarnings("unchecked")
					final TypeReflection<? extends T> match = (TypeReflection<? extends T>) type;
					matches.add(match);
				}
			}
		}
		// List.sort is stable, so types of equal priority keep their order of addition; the
		// LinkedHashSet keeps the sorted order.
		matches.sort(TypePriorityComparator.instance());
		return new LinkedHashSet<>(matches);
	}

	/**
	 * The constant values provided by the static fields of the types.
	 */
	public Instances singletons() {
		return singletons;
	}

	@Override
	public String toString() {
		return "TypeReflections " + reflections.keySet();
	}

	/** All the reflections, in the order their types were added. */
	public Set<TypeReflection<?>> types() {
		// A new set each call; changing it does not change these types.
		return new LinkedHashSet<>(reflections.values());
	}

	@SuppressWarnings("unchecked")
	private static <T> void add(Instances.Builder singletons, TypeConstantField<T> field) {
		// One constant is registered under each service it provides.
		for (TypeQualifier<?> service : field.provides()) {
			singletons.add((TypeQualifier<Object>) service, field.get());
		}
	}

	private static <T> TypeReflection<T> reflect(Class<T> type) {
		final TypeDependencies<T> dependencies = TypeDependencies.forType(type);
		final List<TypeConstantField<?>> fields = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			final int modifiers = field.getModifiers();
			// Only static final fields can be constants; those that provide nothing are skipped.
			if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
				final Set<TypeQualifier<?>> provides = ProvidedClassifier.instance().provides(field);
				if (!provides.isEmpty()) {
					fields.add(constant(field, provides));
				}
			}
		}
		return new TypeReflection<>(dependencies, new ConstructorInstantiator<>(dependencies),
				ProvidedClassifier.instance().provides(type), Collections.unmodifiableList(fields),
				AnnotationSet.from(type));
	}

	private static TypeConstantField<?> constant(Field field, Set<TypeQualifier<?>> provides) {
		try {
			// Lets private constants be read; a failed read becomes an IllegalStateException
			// naming the field.
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			final Class<Object> type = (Class<Object>) field.getType();
			// Reading a static field initializes its class, so reflecting a type can run its
			// static initializer.
			return new TypeConstantField<>(type, field.get(null), provides);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(field.toGenericString(), e);
		}
	}

	/**
	 * Exact classes; see isIgnored.
	 */
	private static final Set<Class<?>> IGNORED = new LinkedHashSet<>(
			java.util.Arrays.asList(Object.class, Serializable.class, Cloneable.class, Comparable.class));

	private final Map<Class<?>, TypeReflection<?>> reflections;

	private final Instances singletons;
}
