package oracle.dbtools.plugin.api.di;

import java.util.Iterator;

import javax.inject.Provider;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The instances selected for a service: {@link #get()} gives the first, iteration gives all of
 * them in priority order.
 */
public interface InstanceProvider<T> extends Provider<T>, Iterable<T> {

	/**
	 * The first instance.
	 *
	 * @throws oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException if there is
	 *         none
	 */
	@Override
	T get();

	/** The first instance, or null if there is none. */
	default T getOrNull() {
		// Checks first, so an empty selection gives null instead of the exception get() throws.
		return isUnsatisfied() ? null : get();
	}

	/** Whether there is more than one instance; same as {@link #isAmbiguous()}. */
	default boolean hasMultiple() {
		// Kept as an alias; both answer the same.
		return isAmbiguous();
	}

	/** Whether there is more than one instance. */
	default boolean isAmbiguous() {
		// Looks at most two instances ahead and never walks the rest.
		final Iterator<T> instances = iterator();
		if (instances.hasNext()) {
			instances.next();
			return instances.hasNext();
		}
		return false;
	}

	/** Whether there is at least one instance. */
	default boolean isAvailable() {
		return !isUnsatisfied();
	}

	/** Whether there is no instance; same as {@link #isUnsatisfied()}. */
	default boolean isUnavailable() {
		return isUnsatisfied();
	}

	/** Whether there is no instance. */
	default boolean isUnsatisfied() {
		// A new iterator each call, so the answer reflects the selection at that moment.
		return !iterator().hasNext();
	}

	/** The service selected. */
	TypeQualifier<T> qualifier();
}
