package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Looks up the instances that provide a service.
 */
public interface InstanceLocator {

	/**
	 * The name of the request attribute holding the request's locator.
	 */
	String INSTANCE_LOCATOR_ATTRIBUTE = InstanceLocator.class.getName();

	/**
	 * Selects the instances providing the qualified service.
	 */
	<T> InstanceProvider<T> select(TypeQualifier<T> service);

	/**
	 * Selects the instances providing the type, unnamed.
	 */
	default <T> InstanceProvider<T> select(Class<T> type) {
		// Unqualified: the plain type with no qualifier annotations.
		return select(TypeQualifier.provides(type));
	}

	/**
	 * Selects the instances providing the type with the given qualifier annotations, such as
	 * {@code @Named}.
	 */
	default <T> InstanceProvider<T> select(Class<T> type, Annotation... qualifiers) {
		// Qualifiers go into the TypeQualifier, so only instances carrying the same ones match.
		return select(TypeQualifier.from(type, qualifiers));
	}
}
