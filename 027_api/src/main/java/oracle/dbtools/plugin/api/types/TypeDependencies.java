package oracle.dbtools.plugin.api.types;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;

/**
 * The {@linkplain Class type} itself, and the {@linkplain Parameter parameters}
 * required to create the type when the type is {@linkplain #isConcrete()
 * concrete}.
 *
 * @param <T> Instance type
 */

public class TypeDependencies<T> implements Iterable<TypeDependency> {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TypeDependencies<?>)) {
			return false;
		}
		TypeDependencies<?> other = (TypeDependencies<?>) obj;
		// Equality and hash depend on type alone, so deps, constructor and handle are ignored.
		return Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Answers {@code true} if this type is {@linkplain #isInstantiable()
	 * instantiable}.
	 * 
	 * @return {@code true} if instantiable using empty parameter constructor or
	 *         {@linkplain Inject} constructor; {@code false} otherwise
	 */
	public boolean isConcrete() {
		return isInstantiable();
	}

	/**
	 * Answers {@code true} if the type is neither primitive, array, interface nor
	 * abstract, and has a public, no parameter constructor or an
	 * {@linkplain Inject injected} constructor.
	 * 
	 * @return {@code true} if instantiable using empty parameter constructor or
	 *         {@linkplain Inject} constructor; {@code false} otherwise
	 */
	public boolean isInstantiable() {
		// Non-null only when forType found a usable constructor.
		return ctor != null;
	}

	@Override
	public Iterator<TypeDependency> iterator() {
		return deps.iterator();
	}

	/**
	 * Answers the number of dependencies for this type's constructor.
	 * 
	 * @return The number of dependencies
	 */
	public int size() {
		return deps.size();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TypeDependencies [type=");
		builder.append(type);
		builder.append(", deps=");
		builder.append(deps);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Answers the dependency {@linkplain Class type}.
	 * 
	 * @return The java type
	 */
	public Class<T> type() {
		return type;
	}

	/**
	 * Answers a new instance using the {@linkplain TypeDependency dependencies}
	 * that this type requires. Each dependency is selected from the
	 * {@linkplain InstanceLocator instance locator}; multiple and provider
	 * dependencies are supplied as the selected provider itself.
	 * 
	 * @param locator Instance locator
	 * @return A new instance with services satisfied
	 * @throws TypeDependencyNotAvailableException When there is a service not
	 *                                             available
	 */
	T newInstance(InstanceLocator locator) throws TypeDependencyNotAvailableException {
		// Arguments are filled in dependency order, which is the constructor's parameter order.
		Object[] args = new Object[deps.size()];
		int argIndex = 0;
		for (TypeDependency dependency : deps) {
			// Selection happens for every dependency, OPTIONAL ones included.
			InstanceProvider<?> resolved = locator.select(dependency.qualifier());
			switch (dependency.kind()) {
			case OPTIONAL:
				// An unsatisfied OPTIONAL dependency is passed as null.
				args[argIndex] = resolved.isUnsatisfied() ? null : resolved.get();
				break;
			case MULTIPLE:
			case PROVIDER:
				// The selected provider is passed unresolved, so any lookup happens when the new
				// instance uses it.
				args[argIndex] = resolved;
				break;
			case REQUIRED:
				try {
					// Any failure, Errors included, is wrapped together with the dependency that
					// could not be resolved.
					args[argIndex] = resolved.get();
				} catch (Throwable t) {
					throw TypeDependencyNotAvailableException.from(type, dependency, t);
				}
			}
			argIndex++;
		}
		try {
			// invokeWithArguments adapts the Object arguments, unboxing them where the parameters
			// are primitive. Anything the constructor throws is wrapped.
			Object instance = ctorHandle.invokeWithArguments(args);
			return type.cast(instance);
		} catch (Throwable e) {
			throw TypeDependencyNotAvailableException.from(type, e);
		}
	}

	/**
	 * Create a list of {@linkplain TypeDependency dependencies} for the java
	 * {@linkplain Class type}, one for each parameter of its constructor.
	 * 
	 * @param type Java class with public no {@linkplain Parameter parameter}
	 *             constructor or {@link javax.inject.Inject} constructor
	 * @return The type's dependencies; empty when it is not instantiable
	 */
	static <T> TypeDependencies<T> forType(Class<T> type) {
		// Interfaces, abstract classes, arrays and primitives get no dependencies and no
		// constructor.
		if (instantiable(type)) {
			List<TypeDependency> dependencies = new ArrayList<>();
			Constructor<T> ctor = ctor(type);
			// A concrete class with neither an Inject constructor nor a public no-parameter
			// constructor is also treated as not instantiable.
			if (ctor == null) {
				return new TypeDependencies<>(type, Collections.emptyList(), null, null);
			}
			for (Parameter parameter : ctor.getParameters()) {
				TypeDependency dep = TypeDependency.from(parameter);
				dependencies.add(dep);
			}
			// Built once here and reused by every newInstance call.
			MethodHandle ctorHandle = methodHandle(ctor);
			return new TypeDependencies<>(type, dependencies, ctor, ctorHandle);
		}
		return new TypeDependencies<>(type, Collections.emptyList(), null, null);
	}

	/**
	 * Answers the {@linkplain Class type}'s {@linkplain Inject injected}
	 * constructor or its public, no parameter constructor.
	 * <p>
	 * Finds the first {@linkplain Inject injected} constructor among its
	 * {@linkplain Class#getDeclaredConstructors() declared constructors}. When not
	 * present, uses the first declared public constructor without parameters.
	 * 
	 * @param type Java class
	 * @return The constructor or {@code null}
	 */
	@SuppressWarnings("unchecked")
	private static <T> Constructor<T> ctor(Class<T> type) {
		for (@SuppressWarnings("rawtypes")
		Constructor ctor : type.getDeclaredConstructors()) {
			// The Inject constructor may have any visibility. If several are present, the first in
			// getDeclaredConstructors() order wins, and that order is unspecified.
			if (ctor.isAnnotationPresent(Inject.class)) {
				return ctor;
			}
		}
		for (@SuppressWarnings("rawtypes")
		Constructor ctor : type.getDeclaredConstructors()) {
			// The fallback must be public and take no parameters, so a non-public no-parameter
			// constructor is never chosen.
			if (Modifier.isPublic(ctor.getModifiers()) && ctor.getParameterCount() == 0) {
				return ctor;
			}
		}
		return null;
	}

	/**
	 * Answers {@code true} if type is neither primitive, array, interface nor
	 * abstract.
	 * 
	 * @param type Java type
	 * @return {@code true} if instantiable; {@code false} otherwise
	 */
	private static <T> boolean instantiable(Class<T> type) {
		return !type.isPrimitive() && !type.isArray() && !type.isInterface()
				&& !Modifier.isAbstract(type.getModifiers());
	}

	/**
	 * Answers a new {@linkplain MethodHandle method handle} to this constructor for
	 * creating new instances.
	 * <p>
	 * This starts by calling {@link Constructor#setAccessible(boolean)} with
	 * {@code true}.
	 * 
	 * @param ctor The constructor
	 * @return The method handle
	 */
	private static <T> MethodHandle methodHandle(Constructor<T> ctor) {
		try {
			// Needed so non-public Inject constructors can be unreflected. Only
			// IllegalAccessException is converted; a failure inside setAccessible itself
			// propagates unchanged.
			ctor.setAccessible(true);
			MethodHandle ctorHandle = TypeReflections.lookup().unreflectConstructor(ctor);
			return ctorHandle;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	TypeDependencies(Class<T> type, List<TypeDependency> deps, Constructor<T> ctor,
			MethodHandle ctorHandle) {
		this.type = type;
		this.deps = deps;
		this.ctor = ctor;
		this.ctorHandle = ctorHandle;
		// Equals 31 + type.hashCode().
		this.hashCode = Objects.hash(type);
	}

	private final transient List<TypeDependency> deps;

	private final transient Constructor<T> ctor;

	private final transient MethodHandle ctorHandle;

	private final int hashCode;

	private final Class<T> type;

}
