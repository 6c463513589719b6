package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.util.Arrays;

/**
 * Qualifies a dependency that an object depends on by identifying the type of
 * the dependency and, optionally, its name. This is used as a lookup for the
 * dependency to perform injection.
 * 
 * <p>
 * The {@code type} method returns the type of the dependency.
 * </p>
 * 
 * <p>
 * The {@code name} method returns the name that further qualifies the
 * dependency, or {@code null} if none is specified.
 * </p>
 * 
 */
public interface TypeQualifier<T> {

    /**
     * Used to specify the matching mode when selecting a type instance.
     * 
     * <p>
     * When resolving dependencies this specification is used as a matching
     * criteria for previously registered instances. The actual semantics of
     * matching are described within the individual values.
     * </p>
     * 
     * 
     */
    public static enum MatchingMode {

        /**
         * Indicates that any provider of the qualifier type should be
         * selected, regardless of the name it is provided under.
         */
        ANY_PROVIDER,

        /**
         * Indicates that a type should be selected only if its type is exactly
         * the qualifier type.
         */
        EXACT_TYPE,

        /**
         * Indicates that a type should be selected using the provider type and
         * name information specified. This means this qualifier should be
         * matched against the provider type and qualifier.
         */
        PROVIDER

    }

    /**
     * Fluent interface for building qualifier instances.
     * 
     * @param <T> Any arguments returned must be assignment compatible.
     * 
     */
    public interface Builder<T> {

        /**
         * Sets the qualifier matching mode to
         * {@code MatchingMode.ANY_PROVIDER}.
         * 
         * @param service The service value to match.
         * 
         * @return this builder instance.
         * 
         */
        public default Builder<T> any(Class<?> service) {
            return matchingMode(MatchingMode.ANY_PROVIDER);
        }

        /**
         * Builds a qualifier instance.
         * 
         * @return a qualifier instance.
         * 
         */
        public TypeQualifier<T> build();

        /**
         * Sets the qualifier matching mode to {@code MatchingMode.EXACT_TYPE}.
         * 
         * @return this builder instance.
         * 
         * @see MatchingMode#EXACT_TYPE
         * 
         */
        public default Builder<T> exactType() {
            return matchingMode(MatchingMode.EXACT_TYPE);
        }

        /**
         * Returns {@code true} if there are no qualifiers present.
         * 
         * @return {@code true} if there are no qualifiers present.
         * 
         */
        public boolean isEmpty();

        /**
         * Sets the qualifier matching mode.
         * 
         * @param mode The mode to use for matching this qualifier.
         * 
         * @return this builder instance.
         * 
         * @see MatchingMode
         * 
         */
        public Builder<T> matchingMode(MatchingMode mode);

        /**
         * Sets the provides name of a qualifier.
         * 
         * @param qualifier The qualifier name.
         * 
         * @return the updated builder instance.
         * 
         */
        public Builder<T> named(String qualifier);

        /**
         * Sets the provides type of a qualifier.
         * 
         * @param provides The provides type.
         * 
         * @return the updated builder instance.
         * 
         */
        public Builder<T> provides(Class<T> provides);

        /**
         * Sets the provides qualifiers for this builder.
         * 
         * @param qualifiers The qualifiers to use.
         * 
         * @return the updated builder instance.
         * 
         */
        @Deprecated
        public Builder<T> qualifiers(Annotation... qualifiers);

    }

    /**
     * Returns a declaration of this qualifier to support e.g. source
     * generation.
     * 
     * @return the declaration for this qualifier.
     * 
     */
    String declaration();

    /**
     * TypeQualifierImpl compares matching mode, name and type. PROVIDER matching depends on this
     * through Set.contains on a reflection's provides set.
     */
    @Override
    boolean equals(Object obj);

    /**
     * Must agree with equals, because qualifiers are held in sets and looked up there.
     */
    @Override
    int hashCode();

    /**
     * Returns {@code true} if no name is specified.
     * 
     * @return {@code true} if no name is specified.
     * 
     */
    boolean isEmpty();

    /**
     * Returns the match mode for this qualifier.
     * 
     * @return the match mode for this qualifier.
     * 
     */
    MatchingMode matchingMode();

    /**
     * Returns {@code true} if the given qualifier matches this qualifier. In
     * {@code ANY_PROVIDER} mode only the types are compared, otherwise the
     * qualifiers must be equal.
     * 
     * @param qualifier The qualifier to match.
     * 
     * @return {@code true} if the given qualifier matches this qualifier.
     * 
     */
    boolean matches(TypeQualifier<?> qualifier);

    /**
     * <p>
     * Returns {@code true} if the given type is matched by this qualifier.
     * </p>
     * 
     * <p>
     * If the match mode is {@code ANY_PROVIDER} this indicates if any qualifier
     * provided by the type has the same type as this qualifier.
     * </p>
     * 
     * <p>
     * If the match mode is {@code EXACT_TYPE} this indicates if the type is
     * exactly the type of this qualifier.
     * </p>
     * 
     * <p>
     * If the match mode is {@code PROVIDER} this indicates if the type provides
     * this qualifier.
     * </p>
     * 
     * @param qualifier The type to match.
     * 
     * @return {@code true} if the given type matches this qualifier.
     * 
     */
    boolean matches(TypeReflection<?> qualifier);

    /**
     * Returns the name of this qualifier or {@code null} if no name is
     * specified.
     * 
     * @return the name of this qualifier or {@code null} if no name is
     *         specified.
     * 
     */
    String name();

    /**
     * Normalizes this qualifier before use.
     * 
     * <p>
     * If the type of this qualifier is a primitive, this method will normalize
     * the qualifier to use the wrapper class (e.g. boolean to Boolean).
     * </p>
     * 
     * @return a normalized version of this qualifier or {@code this} instance,
     *         if the type is not a primitive.
     * 
     * @see Primitive
     * 
     */
    public default TypeQualifier<?> normalize() {
        // Only primitive types are rewritten. withType keeps the name and matching mode, so
        // provides(int.class) becomes provides(Integer.class).
        Primitive primitive = Primitive.valueOf(type());
        TypeQualifier<?> qualifier = primitive.isPrimitive() ? withType(primitive.wrapperType()) : this;
        return qualifier;

    }

    @Override
    String toString();

    /**
     * Returns the type of this qualifier.
     * 
     * @return the type of this qualifier.
     * 
     */
    Class<T> type();

    /**
     * Returns a copy of this qualifier using the specified type.
     * 
     * @param type The new type to be used.
     * 
     * @return the new qualifier instance.
     * 
     */
    <E> TypeQualifier<E> withType(Class<E> type);

    /**
     * Creates a qualifier using the given type and any qualifiers defined
     * within the given annotations.
     * 
     * @param <T>         The qualifier generic type.
     * 
     * @param type        The type for this qualifier.
     * 
     * @param annotations The annotations contributing to this qualifier.
     * 
     * @return The qualifier instance.
     * 
     */
    @Deprecated
    public static <T> TypeQualifier<T> from(Class<T> type, Annotation... annotations) {
        // The array is viewed as a list. Only the first @Named annotation found supplies a name;
        // all other annotations are ignored.
        return from(type, Arrays.asList(annotations));
    }

    /**
     * Creates a qualifier using the given type and any qualifiers defined
     * within the given annotations.
     * 
     * @param <T>         The qualifier generic type.
     * 
     * @param type        The type for this qualifier.
     * 
     * @param annotations The annotations contributing to this qualifier.
     * 
     * @return The qualifier instance.
     * 
     */
    @Deprecated
    public static <T> TypeQualifier<T> from(Class<T> type, Iterable<? extends Annotation> annotations) {
        // The result is named when a @Named annotation is present. Otherwise it is an unnamed
        // PROVIDER qualifier equal to provides(type).
        return TypeQualifierImpl.from(type, annotations);
    }

    /**
     * Creates a qualifier equivalent to {@code @Named} using the given type.
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The type of this qualifier.
     * 
     * @param name The name of this qualifier.
     * 
     * @return The qualifier instance.
     * 
     */
    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        // A null name yields the same qualifier as provides(type).
        return TypeQualifierImpl.named(type, name);
    }

    /**
     * <p>
     * Creates a qualifier that indicates that the consumer will receive any
     * provider of the given type, regardless of name.
     * </p>
     * 
     * <p>
     * The {@code matchingMode} of the created qualifier is
     * {@code ANY_PROVIDER}.
     * </p>
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The type for the qualifier.
     * 
     * @return a qualifier instance with the given attributes.
     * 
     */
    static <T> TypeQualifier<T> any(Class<T> type) {
        // Matching compares the type only, so any name the provider was registered under is
        // accepted.
        return TypeQualifierImpl.any(type);
    }

    /**
     * <p>
     * Creates a qualifier with no name that matches providers of the given
     * type.
     * </p>
     * 
     * <p>
     * The {@code matchingMode} of the created qualifier is {@code PROVIDER}.
     * </p>
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The declaring class type of the qualifier.
     * 
     * @return a qualifier instance with the given attributes.
     * 
     */
    static <T> TypeQualifier<T> provides(Class<T> type) {
        // Equal to named(type, null) and to from(type) with no @Named annotation. PROVIDER
        // matching then requires a reflection to provide exactly this unnamed qualifier.
        return TypeQualifierImpl.provides(type);
    }

    /**
     * <p>
     * Creates a qualifier that only matches types that are exactly the given
     * type.
     * </p>
     * 
     * <p>
     * The {@code matchingMode} of the created qualifier is
     * {@code EXACT_TYPE}.
     * </p>
     * 
     * @param <T>  The qualifier generic type.
     * 
     * @param type The declaring class type of the qualifier.
     * 
     * @return a qualifier instance with the given attributes.
     * 
     */
    static <T> TypeQualifier<T> type(Class<T> type) {
        // Used by TypeLocator.forType. A reflection matches only when its own class is this type,
        // not when it merely provides it.
        return TypeQualifierImpl.type(type);
    }

}
