package oracle.dbtools.common.reflect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.UnrecoverableException;

/**
 * The classes and methods a class needs to be usable: lets code use an optional implementation
 * only where the libraries it depends on are present.
 */
public final class Requirements {

	/**
	 * Each required entry is either a class name alone or a class name and a method name.
	 */
	private Requirements(final String className, final Class<?>[] dependencies, final List<String[]> required) {
		this.className = className;
		this.dependencies = dependencies;
		this.required = required;
	}

	/**
	 * Describes what the named class needs.
	 */
	public static Builder forClass(final String className) {
		return new Builder(className);
	}

	/**
	 * Collects the requirements.
	 */
	public static final class Builder {
		private Builder(final String className) {
			this.className = className;
		}

		/**
		 * The parameter types of the constructor {@link Requirements#instantiate(Object...)} uses.
		 */
		public Builder dependencies(final Class<?>... types) {
			// Copied so later changes to the caller's array do not alter the requirements.
			this.dependencies = types.clone();
			return this;
		}

		/**
		 * A class that must be present.
		 */
		public Builder clazz(final String name) {
			required.add(new String[] { name });
			return this;
		}

		/**
		 * A public method, without parameters, the last class given must have.
		 */
		public Builder method(final String name) {
			// A method needs a class before it, so calling this first throws.
			if (required.isEmpty()) {
				throw new IllegalStateException("No class for method: " + name);
			}
			// The method goes with the latest entry's class: clazz("a.B").method("x").method("y")
			// requires both a.B.x and a.B.y.
			required.add(new String[] { required.get(required.size() - 1)[0], name });
			return this;
		}

		public Requirements build() {
			// Copied so further builder calls do not change requirements already built.
			return new Requirements(className, dependencies, new ArrayList<String[]>(required));
		}

		private final String className;
		private Class<?>[] dependencies = new Class<?>[0];
		private final List<String[]> required = new ArrayList<String[]>();
	}

	/**
	 * True when the class and all it requires can be loaded.
	 */
	public boolean available() {
		// Classes are loaded without running their static initializers, so probing has no side
		// effects from them.
		try {
			load(className);
			for (final String[] r : required) {
				final Class<?> type = load(r[0]);
				if (r.length > 1) {
					// getMethod finds only public methods, including inherited ones.
					type.getMethod(r[1]);
				}
			}
			return true;
		} catch (final ClassNotFoundException | NoSuchMethodException | LinkageError e) {
			return false;
		}
	}

	/**
	 * A new instance of the class, made by its constructor taking the dependencies.
	 */
	public Object instantiate(final Object... arguments) {
		try {
			// Non-public constructors are accepted. The arguments must fit the dependency types; a
			// mismatch throws IllegalArgumentException unwrapped.
			final Constructor<?> c = load(className).getDeclaredConstructor(dependencies);
			c.setAccessible(true);
			return c.newInstance(arguments);
		} catch (final ReflectiveOperationException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	@Override
	public String toString() {
		return className + Arrays.toString(dependencies);
	}

	private static Class<?> load(final String name) throws ClassNotFoundException {
		// Uses this class's loader, not the thread's context loader.
		return Class.forName(name, false, Requirements.class.getClassLoader());
	}

	private final String className;
	private final Class<?>[] dependencies;
	private final List<String[]> required;
}
