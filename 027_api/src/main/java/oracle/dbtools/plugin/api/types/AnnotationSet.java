package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Qualifier;
import javax.inject.Scope;

/**
 * A mapping of annotation {@linkplain Class classes} to {@link Annotation}
 * instances present on a given {@link AnnotatedElement annotated element}.
 */

public class AnnotationSet implements Iterable<Annotation> {

	/**
	 * Set only by from(); it is not part of equals or hashCode.
	 */
	public AnnotatedElement element() {
		return element;
	}

	/**
	 * Answers {@code true} if an {@link Annotation} of type {@code annotationClass}
	 * was found for this set.
	 * 
	 * @param annotationClass The annotation {@linkplain Class class} to find
	 * @return {@code true} if found; {@code false} otherwise
	 */
	public boolean isAnnotationPresent(Class<? extends Annotation> annotationClass) {
		return getAnnotation(annotationClass) != null;
	}

	/**
	 * Finds an {@link Annotation} of type {@code T} for this set.
	 * 
	 * @param <T>             The annotation type to return
	 * @param annotationClass The annotation type to find
	 * @return {@code annotationClass} if found; {@code null} otherwise
	 */
	@SuppressWarnings("unchecked")
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		// The map is keyed by annotationType(), so lookup is by the exact annotation interface,
		// never by a proxy or subtype class.
		return (T) annotations.get(annotationClass);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AnnotationSet)) {
			return false;
		}
		AnnotationSet other = (AnnotationSet) obj;
		// Equality uses only the annotation map. Two different elements carrying equal annotations
		// are equal, and qualifiers and scope are derived from that same map.
		return Objects.equals(annotations, other.annotations);
	}

	@Override
	public int hashCode() {
		// Cached at construction, which holds because the map cannot change after from() wraps it.
		return hashCode;
	}

	/**
	 * Answers {@code true} if this set is empty.
	 * 
	 * @return {@code true} if empty; {@code false} otherwise
	 */
	public boolean isEmpty() {
		return annotations.isEmpty();
	}

	@Override
	public Iterator<Annotation> iterator() {
		// Iterates in the order getAnnotations() returned them.
		return annotations.values().iterator();
	}

	/**
	 * Answers the set's qualifier {@linkplain Annotation annotations}, those
	 * annotated with {@link javax.inject.Qualifier}.
	 * 
	 * @return An unmodifiable set of qualifier annotations
	 */
	public Set<Annotation> qualifiers() {
		return qualifiers;
	}

	/**
	 * Answers the set's lifecycle {@linkplain Annotation annotation}, the one
	 * annotated with {@link javax.inject.Scope}, or {@code null} if not applicable.
	 * 
	 * @return A single annotation or {@code null} if not applicable
	 */
	public Annotation scope() {
		return scope;
	}

	public int size() {
		return annotations.size();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AnnotationSet [annotations=");
		builder.append(annotations);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Create an annotation set from the {@linkplain AnnotatedElement annotated
	 * element}.
	 *
	 * @param element Annotated java type
	 * @return Annotation set
	 */
	public static AnnotationSet from(AnnotatedElement element) {
		Map<Class<?>, Annotation> annotations = new LinkedHashMap<>();
		Set<Annotation> qualifiers = new LinkedHashSet<>();
		Annotation scope = null;
		// For classes, getAnnotations() also includes inherited annotations. Each annotation type
		// appears at most once, because repeated annotations come back inside their container.
		for (Annotation annotation : element.getAnnotations()) {
			Class<?> annotationType = annotation.annotationType();
			annotations.put(annotationType, annotation);
			if (isQualifier(annotation)) {
				qualifiers.add(annotation);
			}
			if (isScope(annotation)) {
				// If several scope annotations are present, the last one returned wins.
				scope = annotation;
			}
		}
		// The backing collections are local to this method, so the unmodifiable views are the only
		// way to reach them and the set stays fixed.
		return new AnnotationSet(element, Collections.unmodifiableMap(annotations),
				Collections.unmodifiableSet(qualifiers), scope);
	}

	/**
	 * Answers {@code true} if annotation was annotated with {@link Qualifier}.
	 * 
	 * @param annotation Annotation
	 * @return {@code true} if qualifier; {@code false} otherwise
	 */
	private static boolean isQualifier(Annotation annotation) {
		Qualifier qualifier = annotation.annotationType().getAnnotation(Qualifier.class);
		return qualifier != null;
	}

	/**
	 * Answers {@code true} if the annotation was annotated with
	 * {@link javax.inject.Scope}.
	 * 
	 * @param annotation Annotation
	 * @return {@code true} if scope; {@code false} otherwise
	 */
	private static boolean isScope(Annotation annotation) {
		Scope scope = annotation.annotationType().getAnnotation(Scope.class);
		return scope != null;
	}

	private AnnotationSet(AnnotatedElement element, Map<Class<?>, Annotation> annotations, Set<Annotation> qualifiers,
			Annotation scope) {
		this.element = element;
		this.annotations = annotations;
		this.qualifiers = qualifiers;
		this.scope = scope;
		// Objects.hash wraps the map in an array, giving 31 + annotations.hashCode().
		this.hashCode = Objects.hash(annotations);
	}

	private final Map<Class<?>, Annotation> annotations;

	private final int hashCode;

	private final transient Set<Annotation> qualifiers;

	private final transient Annotation scope;

	private final transient AnnotatedElement element;

}
