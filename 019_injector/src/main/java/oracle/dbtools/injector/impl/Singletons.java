package oracle.dbtools.injector.impl;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.injector.Factory;

/**
 * Maintains all singletons in this scope.
 *
 */
class Singletons extends SingletonsBase {
	/**
	 * Creates a factory builder
	 */
	static Builder builder(String name) {
		// The scope starts with empty singleton annotations, so until others are set, a scope with
		// a parent defers every type to that parent.
		return new Builder(name, SingletonAnnotations.empty());
	}

	/**
	 * Creates instances for this scope. Use
	 * {@link #builder(String)} to create
	 * instances.
	 */
	static class Builder {
		/**
		 * Creates the scope.
		 *
		 * @return A new scope.
		 */
		Singletons build() {
			// The factory is never set by the constructor, so build() throws NullPointerException
			// unless factory(...) was called first.
			return new Singletons(name, this.parent, this.factory, this.singletonAnnotations);
		}

		/**
		 * Sets the factory to use to create new instances.
		 *
		 * @param factory A non-<code>null</code> factory to use.
		 *
		 * @return This builder.
		 * @throws NullPointerException if the given parameter is <code>null</code>
		 */
		Builder factory(Factory factory) {
			Objects.requireNonNull(factory);

			this.factory = factory;
			return this;
		}

		/**
		 * Sets the scope's name
		 *
		 * @param name The name of the scope.
		 *
		 * @return This builder.
		 */
		Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Sets the parent scope.
		 *
		 * @param parent May be <code>null</code>
		 *
		 * @return This builder.
		 */
		Builder parent(Singletons parent) {
			this.parent = parent;
			return this;
		}

		/**
		 * Sets the singleton annotations to use.
		 *
		 * @param singletonAnnotations The singleton annotations for the scope.
		 *
		 * @return This builder.
		 */
		Builder singletonAnnotations(SingletonAnnotations singletonAnnotations) {
			this.singletonAnnotations = singletonAnnotations;
			return this;
		}

		private Factory factory;
		private String name;
		private Singletons parent;
		private SingletonAnnotations singletonAnnotations;

		private Builder(String name, SingletonAnnotations singletonAnnotations) {
			Objects.requireNonNull(name);

			this.name = name;
			this.singletonAnnotations = singletonAnnotations;
		}
	} /* class Builder */

	/**
	 * Instantiates a new singleton scope
	 *
	 * @param name                 Must not be <code>null</code>.
	 * @param parent               May be <code>null</code> for the root scope.
	 * @param factory              Must not be <code>null</code>.
	 * @param singletonAnnotations The singleton annotations for this scope.
	 */
	Singletons(
			String name,
			Singletons parent,
			Factory factory,
			SingletonAnnotations singletonAnnotations) {
		super(parent, singletonAnnotations);
		Objects.requireNonNull(name);
		Objects.requireNonNull(factory);

		if (parent != null) {
			// Only the direct parent's name is compared; a grandparent with the same name is
			// allowed.
			if (name.equals(parent.scopeName())) {
				throw new IllegalArgumentException(
				            "A scope cannot have the same name as it's parent scope: "
				            + name);
			}
		}

		this.scopeName = name;
		this.factory = factory;
		singletons = new ConcurrentHashMap<>();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(scopeName + " singletons:\n");

		for(Map.Entry<Class<?>, Object> singleton : singletons.entrySet()) {
			result.append(singleton.getKey().getName());
			result.append(": ");
			result.append(singleton.getValue().getClass().getName());
			result.append(" #");
			result.append(System.identityHashCode(singleton.getValue()));
			result.append("\n");
		}

		return result.toString();
	}

	@Override
	protected Singletons parent() {
		return (Singletons) super.parent();
	}

	/**
	 * Creates a builder that will create a new scope that builds upon this one.
	 */
	Builder extend() {
		// The new scope keeps this scope's name, so build() throws IllegalArgumentException unless
		// name(...) is changed first.
		return new Builder(scopeName, singletonAnnotations).factory(factory).parent(this);
	}

	/**
	 * Creates a builder for a new scope with the same name, factory and parent as this one.
	 */
	Builder modify() {
		// The copy shares the parent but starts with an empty singleton map; instances cached in
		// this scope are not carried over.
		return new Builder(scopeName, singletonAnnotations)
					.factory(factory)
					.parent(parent());
	}

	String scopeName() {
		return scopeName;
	}

	@Override
	protected Object cache(Class<?> type, Object instance) {
		// putIfAbsent makes the first writer win when two threads create the same type at once;
		// the loser receives the winner's instance.
		return singletons.putIfAbsent(type, instance);
	}

	@Override
	protected Object existing(Class<?> type) {
		return singletons.get(type);
	}

	@Override
	protected Object newInstance(Class<?> type) {
		return factory.newInstance(type);
	}

	/**
	 * Transient, although the class does not implement Serializable here.
	 */
	private final transient Factory factory;
	private final String scopeName;
	private final ConcurrentMap<Class<?>, Object> singletons;
}
