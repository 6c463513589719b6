package oracle.dbtools.plugin.api.types;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import javax.inject.Provider;

import oracle.dbtools.plugin.api.di.annotations.Optional;

/**
 * A Java {@linkplain Parameter parameter}'s {@linkplain #kind() dependency}
 * {@linkplain #qualifier() qualifiers}.
 * 
 *
 */
public class TypeDependency {
	
	/**
	 * A parameter's dependency kind.
	 * <p>
	 * The dependency kind determines whether the dependency is optional or
	 * multiply defined.
	 */
	public enum Kind {

		/**
		 * The dependency is declared as an {@link Iterable} of all matching
		 * services.
		 */
		MULTIPLE,

		/**
		 * The dependency is marked {@link Optional} and is allowed to have no
		 * subscribers.
		 */
		OPTIONAL,

		/**
		 * The dependency is declared as a {@link Provider} of matching services.
		 */
		PROVIDER,

		/**
		 * The dependency is to the one and only subscriber that matches the
		 * {@link TypeQualifier}.
		 * <p>
		 * <i>This dependency is not optional</i>.
		 */
		REQUIRED,

		;

		/**
		 * Answers {@code true} for optional and multiple dependencies.
		 * 
		 * @return {@code true} if {@link #MULTIPLE} or {@link #OPTIONAL}
		 */
		boolean isOptional() {
			// MULTIPLE counts as optional because it may match nothing. PROVIDER and REQUIRED do
			// not.
			return MULTIPLE == this || OPTIONAL == this;
		}
	}

	/**
	 * Answers a longer description about the dependency.
	 * 
	 * @return Dependency description
	 */
	public String description() {
		StringBuilder b = new StringBuilder();
		b.append(" requires ");
		TypeQualifier<?> constraint = qualifier();
		b.append(constraint);
		return b.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TypeDependency)) {
			return false;
		}
		TypeDependency other = (TypeDependency) obj;
		return kind == other.kind && Objects.equals(qualifier, other.qualifier);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Answers {@code true} when the {@linkplain #qualifier() qualifier} is empty.
	 * 
	 * @return {@code true} if the qualifier is empty
	 */
	public boolean isEmpty() {
		return qualifier.isEmpty();
	}

	/**
	 * Answers {@code true} when subscriber is required by parameter.
	 * 
	 * @return {@code true} if not marked @Optional
	 */
	public boolean isRequired() {
		// Everything except OPTIONAL counts as required here, MULTIPLE and PROVIDER included.
		return Kind.OPTIONAL != kind;
	}

	/**
	 * Answers the dependency kind.
	 * 
	 * @return The dependency kind
	 */
	public Kind kind() {
		return kind;
	}

	/**
	 * Answers the {@linkplain TypeQualifier qualified} type for this dependency.
	 * 
	 * @return The qualified type
	 */
	@SuppressWarnings("unchecked")
	public <T> TypeQualifier<T> qualifier() {
		return (TypeQualifier<T>) qualifier;
	}

	/**
	 * Answers Java code selecting the subscribers to fulfill this dependency.
	 * 
	 * @return The Java select code
	 */
	public String selector() {
		StringBuilder b = new StringBuilder();
		switch (kind()) {
		case MULTIPLE:
		case PROVIDER:
			b.append("select");
			break;
		case OPTIONAL:
			b.append("optional");
			break;
		case REQUIRED:
			// Primitive parameters name a typed accessor. An int parameter yields "intValue(" +
			// declaration + ")". A wrapper such as Integer is REFERENCE and yields
			// "required(...)".
			switch (Primitive.valueOf(type())) {
			case REFERENCE:
				b.append("required");
				break;
			case BOOLEAN:
				b.append("booleanValue");
				break;
			case BYTE:
				b.append("byteValue");
				break;
			case CHAR:
				b.append("charValue");
				break;
			case DOUBLE:
				b.append("doubleValue");
				break;
			case FLOAT:
				b.append("floatValue");
				break;
			case INT:
				b.append("intValue");
				break;
			case LONG:
				b.append("longValue");
				break;
			case SHORT:
				b.append("shortValue");
				break;
			}
			break;
		}
		b.append("(");
		b.append(qualifier().declaration());
		b.append(")");
		return b.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		TypeQualifier<?> qualifier = qualifier();
		if (qualifier.isEmpty() == false) {
			b.append(qualifier);
			b.append(' ');
		}
		if (Kind.PROVIDER == kind()) {
			b.append("Provider<");
		} else if (Kind.MULTIPLE == kind()) {
			b.append("Iterable<");
		} else if (Kind.OPTIONAL == kind()) {
			b.append("@Optional ");
		}
		// a.b.Foo prints as "Foo" and a.b.Outer.Inner as "Outer.Inner". Names in packages starting
		// with "java" (javax too) and in the unnamed package stay whole.
		String name = qualifier().type().getCanonicalName();
		// Drop the package prefix of types outside the java packages
		Package thePackage = qualifier().type().getPackage();
		if (thePackage != null) {
			String pkg = thePackage.getName();
			if (pkg.isEmpty() == false && pkg.startsWith("java") == false) {
				name = name.substring(pkg.length() + 1);
			}
		}
		b.append(name);
		if (Kind.PROVIDER == kind() || Kind.MULTIPLE == kind()) {
			b.append(">");
		}
		return b.toString();
	}

	/**
	 * Answers the dependency's type.
	 * 
	 * @return Type
	 */
	public Class<?> type() {
		return qualifier.type();
	}

	/**
	 * Creates a dependency of the given kind.
	 * 
	 * @param kind    Dependency kind
	 * @param service Service {@linkplain TypeQualifier qualified}
	 * @return A new dependency
	 */
	public static TypeDependency from(Kind kind, TypeQualifier<?> service) {
		return new TypeDependency(kind, service);
	}

	/**
	 * Creates a dependency described by the java parameter.
	 * 
	 * @param parameter Parameter
	 * @return Dependency
	 */
	static TypeDependency from(final Parameter parameter) {
		Class<?> parameterType = parameter.getType();
		Kind kind = Kind.REQUIRED;
		// Only parameters declared exactly as Iterable or Provider get these kinds, so List or
		// Collection are REQUIRED. Optional is ignored for these two.
		if (Iterable.class == parameterType) {
			kind = Kind.MULTIPLE;
		} else if (Provider.class == parameterType) {
			kind = Kind.PROVIDER;
		} else {
			kind = parameter.getAnnotation(Optional.class) == null ? Kind.REQUIRED : Kind.OPTIONAL;
		}
		Type genericType = genericType(parameter);
		// Any parameterized parameter is qualified by its first type argument: Provider<Foo>,
		// Iterable<Foo> and List<Foo> all give Foo. The argument must be a plain class; a
		// wildcard, type variable or nested parameterized type fails the cast. A raw Iterable
		// keeps Iterable itself.
		Class<?> type = genericType == null ? parameterType : (Class<?>) genericType;
		TypeQualifier<?> qualifier = TypeQualifier.from(type, parameter.getAnnotations());
		return new TypeDependency(kind, qualifier);
	}

	/**
	 * Answers the parameter's {@linkplain ParameterizedType parameter}'s first type
	 * argument.
	 * 
	 * @param parameter Parameter
	 * @return Its parameter type's first argument; {@code null} when not
	 *         parameterized type
	 */
	private static Type genericType(final Parameter parameter) {
		Type parameterType = parameter.getParameterizedType();
		if (parameterType != null && parameterType instanceof ParameterizedType) {
			// Only the first argument is used, so Map<K, V> gives K.
			Type typeParameter = ((ParameterizedType) parameterType).getActualTypeArguments()[0];
			return typeParameter;
		}
		return null;
	}

	private TypeDependency(Kind kind, TypeQualifier<?> qualifier) {
		this.kind = kind;
		this.qualifier = qualifier;
		// Cached because kind and qualifier are final.
		this.hashCode = Objects.hash(kind, qualifier);
	}

	private final Kind kind;

	private final TypeQualifier<?> qualifier;

	private final transient int hashCode;

}
