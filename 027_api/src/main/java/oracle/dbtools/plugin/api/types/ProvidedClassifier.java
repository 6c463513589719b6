package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Qualifier;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Inspects a {@linkplain AnnotatedElement provided element} to determine
 * dependency {@link TypeQualifier qualifiers} for satisfying dependencies.
 * <p>
 * When no {@link Provides} annotation is declared, then the qualifier is
 * inferred from the {@linkplain AnnotatedElement annotated element}.
 *
 */
public class ProvidedClassifier {

	/**
	 * Answers the qualifying {@linkplain TypeQualifier type dependencies} this
	 * element provides.
	 * 
	 * <p>
	 * When no {@linkplain Provides provides} annotation is declared, then the
	 * qualifier is inferred from the {@linkplain AnnotatedElement annotated
	 * element}.
	 * 
	 * @param element Provided element, either a Java class or field
	 * @return A set of qualifiers; empty if neither a class nor a field
	 */
	public Set<TypeQualifier<?>> provides(AnnotatedElement element) {
		// Methods, constructors and other elements provide nothing.
		if (element instanceof Class) {
			return provides((Class<?>) element);
		}
		if (element instanceof Field) {
			return provides((Field) element);
		}
		return Collections.emptySet();
	}

	/**
	 * Answers the qualifying {@linkplain TypeQualifier type dependencies} this java
	 * annotation declares for the {@linkplain AnnotationSet set}.
	 * 
	 * <p>
	 * When no {@linkplain Provides provides} annotation is declared, then the
	 * qualifier is inferred from the {@linkplain AnnotationSet annotation set}'s
	 * {@linkplain AnnotationSet#element() annotated element}.
	 * 
	 * @param annotations Java annotation set with qualifying {@link Provides}
	 * @return A set of qualifiers
	 */
	public Set<TypeQualifier<?>> provides(AnnotationSet annotations) {
		// Unlike provides(Field), this path neither checks field modifiers nor drops an
		// unqualified field that has no Provides. The element must be a class or field, or
		// inferredTypes throws IllegalArgumentException.
		Set<Annotation> qualifiers = annotations.qualifiers();
		Set<Class<?>> types = inferredTypes(annotations);
		// Computed even when Provides supplies explicit types, because the empty-value case falls
		// back to it.
		Set<TypeQualifier<?>> inferred = typeQualifiers(qualifiers, types);
		Provides provides = annotations.getAnnotation(Provides.class);
		return provides(provides, inferred, qualifiers);
	}

	/**
	 * Answers the qualifying {@linkplain TypeQualifier type dependencies} this java
	 * class provides.
	 * <p>
	 * When no {@linkplain Provides provides} annotation is declared, then the
	 * qualifier is inferred from the Java {@linkplain Class type}'s implemented
	 * interface(s) or abstract super type; finally if neither are available, then
	 * the qualifier is the Java {@linkplain Class type} itself.
	 * 
	 * @param type Java class with optional {@link Provides}
	 * @return A set of qualifiers
	 */
	public Set<TypeQualifier<?>> provides(Class<?> type) {
		List<Annotation> qualifiers = qualifiers(type);
		Set<Class<?>> types = inferredTypes(type);
		Set<TypeQualifier<?>> inferred = typeQualifiers(qualifiers, types);
		Provides provides = type.getAnnotation(Provides.class);
		return provides(provides, inferred, qualifiers);
	}

	/**
	 * Answers the qualifying {@linkplain TypeQualifier type dependencies} this java
	 * field provides.
	 * <p>
	 * When no {@linkplain Provides provides} annotation is declared, then the
	 * qualifier is inferred from the Java {@linkplain Field field}'s
	 * {@linkplain Field#getType() type}. This is only performed when the field
	 * includes a {@linkplain Qualifier qualifier} annotation.
	 * <p>
	 * A Java field is constrained to being:
	 * <ul>
	 * <li>{@code static final}
	 * </ul>
	 * 
	 * @param field Java field with optional {@link Provides}
	 * @return A set of qualifiers
	 * @throws IllegalArgumentException If not {@code static final}
	 */
	public Set<TypeQualifier<?>> provides(Field field) throws IllegalArgumentException {
		int modifier = field.getModifiers();
		// Checked before any inspection. The exception message is the field's generic signature.
		if (!Modifier.isStatic(modifier) || !Modifier.isFinal(modifier)) {
			throw new IllegalArgumentException(field.toGenericString());
		}
		List<Annotation> qualifiers = qualifiers(field);
		Set<Class<?>> types = inferredTypes(field);
		Set<TypeQualifier<?>> inferred = typeQualifiers(qualifiers, types);
		Provides provides = field.getAnnotation(Provides.class);
		// A field is registered only through Provides or a qualifier. Its type alone is not
		// enough. A Provides with an empty value still passes this check and then falls back to
		// the field type.
		if (provides == null && !isQualified(field)) {
			return Collections.emptySet();
		}
		return provides(provides, inferred, qualifiers);
	}

	/**
	 * Answers the inferred types for the {@linkplain AnnotationSet annotation set}.
	 * 
	 * @param annotations Annotation set
	 * @return A set of provided types
	 * @throws IllegalArgumentException If not a {@linkplain Class type} or
	 *                                  {@linkplain Field field}
	 */
	private Set<Class<?>> inferredTypes(AnnotationSet annotations) {
		AnnotatedElement element = annotations.element();
		if (element instanceof Class) {
			return inferredTypes((Class<?>) element);
		}
		if (element instanceof Field) {
			return inferredTypes((Field) element);
		}
		throw new IllegalArgumentException(element.toString());
	}

	/**
	 * Answers the implemented interface types of {@code type}, else its abstract
	 * super type, else the {@code type} itself.
	 * 
	 * @param type Implementor
	 * @return Its interfaces, abstract super type or itself
	 */
	private Set<Class<?>> inferredTypes(Class<?> type) {
		// getInterfaces() gives only the interfaces declared directly on this class. Interfaces
		// inherited through superclasses or superinterfaces are not included.
		Set<Class<?>> provides = Collections.emptySet();
		provides = asSet(type.getInterfaces());
		// Examples: Foo extends AbstractBar implements Runnable provides {Runnable}; Foo extends
		// AbstractBar provides {AbstractBar}; Foo extends a concrete Bar provides {Foo}. Only the
		// immediate superclass is examined.
		if (provides.isEmpty()) {
			Class<?> superType = type.getSuperclass();
			if (superType != null && Object.class.equals(superType) == false) {
				int modifiers = superType.getModifiers();
				if (Modifier.isAbstract(modifiers)) {
					provides = asSet(superType);
				}
			}
		}
		// Also covers interfaces and primitives, whose superclass is null.
		if (provides.isEmpty()) {
			provides = asSet(type);
		}
		return provides;
	}

	/**
	 * Answers the provided {@linkplain Field field}'s type.
	 * 
	 * @param field Provided field
	 * @return Its type
	 */
	private Set<Class<?>> inferredTypes(Field field) {
		return asSet(field.getType());
	}

	/**
	 * Answers {@code true} if containing qualifier annotation.
	 * 
	 * @param field Java field
	 * @return {@code true} if contains qualifier annotation; {@code false}
	 *         otherwise
	 */
	private boolean isQualified(Field field) {
		for (Annotation annotation : field.getAnnotations()) {
			if (isQualifier(annotation)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Answers {@code true} if annotation was annotated with {@link Qualifier}.
	 * 
	 * @param annotation Annotation
	 * @return {@code true} if qualifier; {@code false} otherwise
	 */
	private boolean isQualifier(Annotation annotation) {
		Qualifier qualifier = annotation.annotationType().getAnnotation(Qualifier.class);
		return qualifier != null;
	}

	/**
	 * Answers the declared {@link Provides provides}' qualifying
	 * {@linkplain TypeQualifier type dependencies} or {@code inferred} when the
	 * descriptor is not specified.
	 * 
	 * @param descriptor Optional annotation
	 * @param inferred   Inferred qualifiers
	 * @param qualifiers Optional qualifiers
	 * @return Provided dependency qualifiers
	 */
	private Set<TypeQualifier<?>> provides(Provides descriptor, Set<TypeQualifier<?>> inferred,
			Iterable<Annotation> qualifiers) {
		// An empty Provides value behaves like an absent one.
		if (descriptor == null || descriptor.value().length == 0) {
			return inferred;
		}
		// Explicit types replace the inferred ones entirely, and each is tagged with the element's
		// qualifiers.
		return typeQualifiers(qualifiers, Arrays.asList(descriptor.value()));
	}

	/**
	 * Answers the qualifier (Java) {@linkplain Annotation annotations} present on
	 * the {@linkplain AnnotatedElement annotated element}.
	 * 
	 * @param element Annotated element
	 * @return A mutable list of qualifier annotations
	 * @see Qualifier
	 */
	private List<Annotation> qualifiers(AnnotatedElement element) {
		List<Annotation> qualifiers = new ArrayList<>();
		Annotation[] annotations = element.getAnnotations();
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				if (isQualifier(annotation)) {
					qualifiers.add(annotation);
				}
			}
		}
		return qualifiers;
	}

	/**
	 * Expands the Java qualifier {@linkplain Annotation annotations} with each of
	 * the Java {@linkplain Class types}.
	 * 
	 * @param qualifiers Java qualifiers
	 * @param types      Original untagged qualifying service types
	 * @return New tagged types qualifying services
	 */
	private Set<TypeQualifier<?>> typeQualifiers(Iterable<Annotation> qualifiers, Iterable<Class<?>> types) {
		// Preserves the order of types and collapses equal qualifiers.
		Set<TypeQualifier<?>> typeQualifiers = new LinkedHashSet<>();
		for (Class<?> type : types) {
			TypeQualifier<?> typeQualifier = TypeQualifier.from(type, qualifiers);
			typeQualifiers.add(typeQualifier);
		}
		return typeQualifiers;
	}

	/**
	 * Answers the singleton instance of this service inspector.
	 * 
	 * @return The singleton instance
	 */
	public static ProvidedClassifier instance() {
		return INSTANCE;
	}

	@SafeVarargs
	private static Set<Class<?>> asSet(Class<?>... items) {
		// Keeps array order and drops duplicate classes.
		return new LinkedHashSet<>(Arrays.asList(items));
	}

	/**
	 * Hidden singleton constructor.
	 */
	private ProvidedClassifier() {
		super();
	}

	/**
	 * Stateless, so one shared instance serves all callers.
	 */
	private static final ProvidedClassifier INSTANCE = new ProvidedClassifier();

}
