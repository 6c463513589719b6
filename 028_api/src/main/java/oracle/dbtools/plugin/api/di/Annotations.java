package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes annotation instances at run time, with the values given and the declared defaults for
 * the rest. They compare equal to, and hash like, the same annotation declared in source.
 */
@Provides
public class Annotations {

	/**
	 * Builds an annotation instance one element at a time.
	 */
	public static final class Builder<A extends Annotation> {
		private Builder(Class<A> type) {
			this.type = type;
		}

		public A build() {
			final Map<String, Object> values = new LinkedHashMap<>();
			// An annotation's declared methods are its elements; their order is unspecified, which
			// the summing hashCode does not mind.
			for (Method element : type.getDeclaredMethods()) {
				// An element set explicitly to null is not replaced by its default, and fails the
				// check below. Names matching no element are ignored, and values are not checked
				// against element types.
				final Object value = properties.containsKey(element.getName()) ? properties.get(element.getName())
						: element.getDefaultValue();
				if (value == null) {
					// Fails at build time, not when the element is read.
					throw new IllegalStateException(type.getName() + "." + element.getName());
				}
				values.put(element.getName(), value);
			}
			// The proxy is defined in the annotation type's own class loader.
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					(proxy, method, args) -> invoke(type, values, proxy, method, args)));
		}

		/** Sets the value of the named element. */
		public Builder<A> property(String name, Object value) {
			properties.put(name, value);
			return this;
		}

		private final Map<String, Object> properties = new LinkedHashMap<>();
		private final Class<A> type;
	}

	/**
	 * Public for injection; instance() serves code that is not injected.
	 */
	@Inject
	public Annotations() {
	}

	public static Annotations instance() {
		return INSTANCE;
	}

	/** Starts an instance of the annotation type. */
	public <A extends Annotation> Builder<A> create(Class<A> type) {
		return new Builder<>(type);
	}

	/**
	 * An instance of the annotation type with all its elements at their defaults.
	 *
	 * @throws IllegalStateException if an element has no default
	 */
	public <A extends Annotation> A literal(Class<A> type) {
		return create(type).build();
	}

	private static Object invoke(Class<? extends Annotation> type, Map<String, Object> values, Object proxy,
			Method method, Object[] args) throws Exception {
		switch (method.getName()) {
		case "annotationType":
			return type;
		case "equals":
			// Reads the other's elements through its methods, so an annotation declared in source
			// compares too.
			return type.isInstance(args[0]) && equal(type, values, args[0]);
		case "hashCode":
			int hash = 0;
			for (Map.Entry<String, Object> value : values.entrySet()) {
				// Annotation hashCode: sum over elements of (127 * name hash) XOR value hash.
				hash += (127 * value.getKey().hashCode()) ^ valueHash(value.getValue());
			}
			return hash;
		case "toString":
			final StringBuilder b = new StringBuilder("@").append(type.getName()).append('(');
			String sep = "";
			for (Map.Entry<String, Object> value : values.entrySet()) {
				b.append(sep).append(value.getKey()).append('=').append(text(value.getValue()));
				sep = ", ";
			}
			return b.append(')').toString();
		default:
			// Element reads get a copy of an array value, so callers cannot change the stored one.
			return copy(values.get(method.getName()));
		}
	}

	private static boolean equal(Class<? extends Annotation> type, Map<String, Object> values, Object other)
			throws Exception {
		for (Method element : type.getDeclaredMethods()) {
			// Wrapping each value lets deepEquals compare primitive arrays by content.
			if (!Arrays.deepEquals(new Object[] { values.get(element.getName()) },
					new Object[] { element.invoke(other) })) {
				return false;
			}
		}
		return true;
	}

	private static Object copy(Object value) {
		if (value != null && value.getClass().isArray()) {
			final int length = Array.getLength(value);
			final Object copy = Array.newInstance(value.getClass().getComponentType(), length);
			System.arraycopy(value, 0, copy, 0, length);
			return copy;
		}
		return value;
	}

	private static String text(Object value) {
		// Wrapping prints primitive arrays by content, inside an extra pair of brackets: {1, 2}
		// gives "[[1, 2]]".
		return value.getClass().isArray() ? Arrays.deepToString(new Object[] { value }) : String.valueOf(value);
	}

	private static int valueHash(Object value) {
		// deepHashCode of a one-element array is 31 + the element's hash; subtracting 31 leaves
		// Arrays.hashCode of the value, as annotations require.
		return value.getClass().isArray() ? Arrays.deepHashCode(new Object[] { value }) - 31 : value.hashCode();
	}

	private static final Annotations INSTANCE = new Annotations();
}
