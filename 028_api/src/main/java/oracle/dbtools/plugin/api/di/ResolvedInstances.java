package oracle.dbtools.plugin.api.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Instances already found for a service, with the errors met while finding them; when there is
 * no instance, {@link #get()} reports the first error as the cause.
 */
public final class ResolvedInstances<T> implements InstanceProvider<T> {

	private ResolvedInstances(TypeQualifier<T> service, List<Throwable> errors, List<T> matches) {
		this.service = service;
		this.errors = errors;
		this.matches = matches;
	}

	/**
	 * The instances found for the service, in order, and the errors met.
	 */
	public static <T> ResolvedInstances<T> matches(TypeQualifier<T> service, List<Throwable> errors,
			List<T> matches) {
		// Both lists are copied, so later changes by the caller don't show here.
		return new ResolvedInstances<>(service, Collections.unmodifiableList(new ArrayList<>(errors)),
				Collections.unmodifiableList(new ArrayList<>(matches)));
	}

	@Override
	public T get() {
		if (matches.isEmpty()) {
			// With no match this throws. The first error met, if any, is kept as the cause, so the
			// reason the service is missing isn't lost.
			throw errors.isEmpty() ? TypeDependencyNotAvailableException.from(service)
					: TypeDependencyNotAvailableException.from(service, errors.get(0));
		}
		// With several matches the first wins, in the order given to matches.
		return matches.get(0);
	}

	@Override
	public boolean isUnsatisfied() {
		return matches.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return matches.iterator();
	}

	@Override
	public TypeQualifier<T> qualifier() {
		return service;
	}

	@Override
	public String toString() {
		return service + " " + matches;
	}

	private final List<Throwable> errors;
	private final List<T> matches;
	private final TypeQualifier<T> service;
}
