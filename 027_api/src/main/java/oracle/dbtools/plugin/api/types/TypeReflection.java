package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * Type reflection defines the mechanism for instantiating type of object.
 * 
 * <p>
 * Instances are created by the associated {@code TypeInstantiator}.
 * </p>
 * 
 * @param <T> Class type of the class being instantiated.
 * 
 */
public class TypeReflection<T> implements Comparable<TypeReflection<?>> {

    TypeReflection(TypeDependencies<T> dependencies, TypeInstantiator<T> instantiator, Set<TypeQualifier<?>> provides,
            List<TypeConstantField<?>> constantFields, AnnotationSet annotations) {
        super();
        this.dependencies = dependencies;
        this.instantiator = instantiator;
        this.provides = provides;
        this.constantFields = constantFields;
        this.annotations = annotations;
        // Hash and equality both leave out constantFields and annotations. Two reflections that
        // differ only there are equal.
        hashCode = Objects.hash(dependencies, instantiator, provides);
    }

    @Override
    public int compareTo(TypeReflection<?> o) {
        // Orders by binary class name. A null argument reaches String.compareTo and throws
        // NullPointerException.
        String name = type().getName();
        String otherName = o == null ? null : o.type().getName();
        return name.compareTo(otherName);
    }

    public List<TypeConstantField<?>> constantFields() {
        return constantFields;
    }

    public TypeDependencies<T> dependencies() {
        return dependencies;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof TypeReflection)) {
            return false;
        }
        TypeReflection<?> other = (TypeReflection<?>) obj;
        return Objects.equals(dependencies, other.dependencies) && Objects.equals(instantiator, other.instantiator)
                && Objects.equals(provides, other.provides);
    }

    public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
        return annotations.getAnnotation(annotationClass);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    public TypeInstantiator<T> instantiator() {
        return instantiator;
    }

    public boolean isConcrete() {
        return dependencies.isConcrete();
    }

    public Set<TypeQualifier<?>> provides() {
        return provides;
    }

    /**
     * Returns a lifecycle scope annotation if present.
     * 
     * @return A lifecycle scope annotation or {@code null}.
     */
    public Annotation scope() {
        return annotations.scope();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TypeReflection [dependencies=");
        builder.append(dependencies);
        builder.append(", provides=");
        builder.append(provides);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns class type for this reflection.
     * 
     * @return class type for this reflection.
     * 
     */
    public Class<T> type() {
        // Derived from dependencies, so compareTo and the EXACT_TYPE and ANY_PROVIDER checks need
        // dependencies to be non-null.
        return dependencies.type();
    }

    /**
     * Returns a provider backed by the current type reflection populated using the
     * given locator.
     * 
     * @param locator The locator used to populate the reflection.
     * 
     * @return a provider backed by the current type reflection.
     * 
     */
    public TypeProvider<T> using(InstanceLocator locator) {
        // The provider keeps the locator. Every get() calls load again, and whether an instance is
        // reused depends on the instantiator.
        return new TypeInstanceProvider<T>(instantiator(), locator);
    }

    TypeReflection<T> useInstantiator(TypeInstantiator<T> instantiator) {
        // Keeps every other field. The copy's equality and hash reflect the new instantiator.
        return new TypeReflection<T>(dependencies, instantiator, provides, constantFields, annotations);
    }

    private static final class TypeInstanceProvider<T> implements TypeProvider<T> {

        TypeInstanceProvider(TypeInstantiator<T> instantiator, InstanceLocator locator) {
            super();
            this.instantiator = instantiator;
            this.locator = locator;
        }

        @Override
        public T get() {
            // May throw TypeDependencyNotAvailableException when a dependency cannot be resolved
            // from the locator.
            return instantiator.load(locator);
        }

        private final TypeInstantiator<T> instantiator;

        private final InstanceLocator locator;

    }

    private final AnnotationSet annotations;

    private final List<TypeConstantField<?>> constantFields;

    private final TypeDependencies<T> dependencies;

    private final int hashCode;

    private final TypeInstantiator<T> instantiator;

    private final Set<TypeQualifier<?>> provides;

}
