package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.util.Objects;

import javax.inject.Named;

/**
 * Implements qualification for service definition and dependencies.
 * 
 * <p>
 * Qualifier matching can be controlled by the
 * {@code TypeQualifier.MatchingMode} instance specified for the
 * {@code matchingMode} method.
 * </p>
 * 
 * @param <T> The qualifier generic type.
 * 
 */
class TypeQualifierImpl<T> implements TypeQualifier<T> {

    /**
     * Creates a new {@code TypeQualifierImpl} using the specified type, name
     * and matching mode.
     * 
     * @param type The type that this qualifier is used for.
     * 
     * @param name The name of the dependency.
     * 
     * @param mode The matching mode.
     * 
     */
    private TypeQualifierImpl(Class<T> type, String name, TypeQualifier.MatchingMode mode) {
        this.type = type;
        this.name = name;
        matchingMode = mode;
        // The hash is computed once because every field it uses is final. Equal fields always give
        // equal hashes, which equals relies on.
        hashCode = Objects.hash(matchingMode, name, type);
        Primitive primitive = Primitive.valueOf(type);
        // name and matchingMode must already be assigned, because withType copies them. The
        // wrapper type is not primitive, so the new instance normalizes to itself and the chain
        // stops after one step.
        TypeQualifier<?> normalized = primitive.isPrimitive() ? withType(primitive.wrapperType()) : this;
        this.normalized = normalized;
    }

    /**
     * Returns a declaration for this qualifier instance.
     * 
     * @return a declaration for this qualifier instance.
     * 
     */
    @Override
    public String declaration() {
        StringBuilder b = new StringBuilder();
        b.append(TypeQualifier.class.getSimpleName());
        switch (matchingMode()) {
        case ANY_PROVIDER:
            b.append(".any(");
            b.append(type().getCanonicalName());
            b.append(".class");
            b.append(")");
            break;
        case EXACT_TYPE:
            b.append(".type(");
            b.append(type().getCanonicalName());
            b.append(".class");
            b.append(")");
            break;
        case PROVIDER:
            // A null name renders as provides(...), matching named(type, null), which returns
            // provides(type).
            if (name == null) {
                b.append(".provides(");
                b.append(type().getCanonicalName());
                b.append(".class");
                b.append(")");
            } else {
                b.append(".named(");
                b.append(type().getCanonicalName());
                b.append(".class,");
                b.append("\"");
                b.append(name);
                b.append("\"");
                b.append(")");
            }
            break;
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof TypeQualifierImpl)) {
            return false;
        }
        TypeQualifierImpl<?> other = (TypeQualifierImpl<?>) obj;
        // The cached hash is compared first as a cheap rejection. Because equal fields give equal
        // hashes, this never changes the result.
        return hashCode == other.hashCode && matchingMode == other.matchingMode && Objects.equals(name, other.name)
                && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean isEmpty() {
        return name == null;
    }

    @Override
    public boolean matches(TypeQualifier<?> other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }
        // ANY_PROVIDER compares types only, ignoring names and the other qualifier's mode. The
        // other modes need full equality, so provides(String.class) does not match
        // type(String.class).
        if (matchingMode == TypeQualifier.MatchingMode.ANY_PROVIDER) {
            return Objects.equals(type(), other.type());
        } else {
            return equals(other);
        }
    }

    @Override
    public boolean matches(TypeReflection<?> type) {
        switch (matchingMode) {
        case ANY_PROVIDER:
            for (TypeQualifier<?> service : type.provides()) {
                // Compares classes by identity, so a provider of a subtype does not match. An
                // empty provides set falls through to false.
                if (this.type == service.type()) {
                    return true;
                }
            }
            break;
        case EXACT_TYPE:
            // Looks at the reflection's own class, not at the qualifiers it provides.
            return this.type == type.type();
        case PROVIDER:
            // Depends on equals, so mode and name must both agree. An unnamed qualifier does not
            // match a provider registered with a name.
            return type.provides().contains(this);
        }
        return false;
    }

    @Override
    public MatchingMode matchingMode() {
        return matchingMode;
    }

    /**
     * Returns the name set for this qualifier or {@code null} if there is no name
     * assigned.
     * 
     * @return the name set for this qualifier or {@code null} if there is no name
     *         assigned.
     * 
     */
    @Override
    public String name() {
        return name;
    }

    @Override
    public final TypeQualifier<?> normalize() {
        // Computed at construction, so no wrapper lookup happens per call. Being final, subclasses
        // cannot bypass the cached value.
        return normalized;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("(");
        switch (matchingMode()) {
        case ANY_PROVIDER:
            b.append("any ");
            b.append(type().getCanonicalName());
            break;
        case EXACT_TYPE:
            b.append("type ");
            b.append(type().getCanonicalName());
            break;
        case PROVIDER:
            b.append("provides ");
            if (name != null) {
                b.append("@Named(");
                b.append(name);
                b.append(") ");
            }
            b.append(type().getCanonicalName());
            break;
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Returns the type used when matching instances.
     * 
     * @return the type used when matching instances.
     * 
     */
    @Override
    public Class<T> type() {
        return type;
    }

    @Override
    public <E> TypeQualifier<E> withType(Class<E> type) {
        // Carries over name and mode. The new instance computes its own hash and normalized form.
        return new TypeQualifierImpl<E>(type, name, matchingMode);
    }

    /**
     * Creates a qualifier that indicates that the consumer will receive any
     * provider of the given type, regardless of name.
     * 
     * The {@code matchingMode} of the created qualifier is
     * {@code TypeQualifier.MatchingMode.ANY_PROVIDER}.
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The type for the Qualifier.
     * 
     * @return any qualifier instance.
     * 
     */
    static <T> TypeQualifier<T> any(Class<T> type) {
        return new TypeQualifierImpl<T>(type, null, TypeQualifier.MatchingMode.ANY_PROVIDER);
    }

    /**
     * Returns a qualifier using the given type and any qualifiers defined within
     * the annotations.
     * 
     * @param type        The type for the qualifier.
     * 
     * @param annotations The annotations contributing to this qualifier.
     * 
     * @return The qualifier instance.
     * 
     */
    static <T> TypeQualifier<T> from(Class<T> type, Iterable<? extends Annotation> annotations) {
        // The first @Named in iteration order wins; later ones are ignored.
        for (Annotation annotation : annotations) {
            if (annotation instanceof Named) {
                return named(type, ((Named) annotation).value());
            }
        }
        return provides(type);
    }

    /**
     * Creates a qualifier equivalent to {@code @Named} using the given name value.
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The type declarative that this qualifier is used for.
     * 
     * @param name The name of the dependency.
     * 
     * @return a qualifier instance representing the given name.
     * 
     */
    static <T> TypeQualifier<T> named(Class<T> type, String name) {
        // Falls back so that named(type, null) equals provides(type) rather than being a distinct
        // qualifier.
        if (name == null) {
            return provides(type);
        }
        return new TypeQualifierImpl<T>(type, name, TypeQualifier.MatchingMode.PROVIDER);
    }

    /**
     * Creates a qualifier with no name that matches providers of the given type.
     * 
     * The {@code matchingMode} of the created qualifier is
     * {@code TypeQualifier.MatchingMode.PROVIDER}.
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The declaring class type of the qualifier.
     * 
     * @return a qualifier instance with the given attributes.
     * 
     */
    static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifierImpl<T>(type, null, TypeQualifier.MatchingMode.PROVIDER);
    }

    /**
     * Creates a qualifier that only matches types that are exactly the given
     * type.
     * 
     * The {@code matchingMode} of the created qualifier is
     * {@code TypeQualifier.MatchingMode.EXACT_TYPE}.
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The declaring class type of the qualifier.
     * 
     * @return a qualifier instance with the given attributes.
     * 
     */
    static <T> TypeQualifier<T> type(Class<T> type) {
        return new TypeQualifierImpl<T>(type, null, TypeQualifier.MatchingMode.EXACT_TYPE);
    }

    private final transient int hashCode;

    private final TypeQualifier.MatchingMode matchingMode;

    private final String name;

    private final transient TypeQualifier<?> normalized;

    private final Class<T> type;

}
