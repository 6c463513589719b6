package oracle.dbtools.plugin.api.di;

import java.util.Iterator;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Selects the service from its locator only when it is used, so that it can be handed out before
 * the service can be built.
 */
public class DeferredInstanceProvider<T> implements InstanceProvider<T> {

	/**
	 * Package-private; others use from().
	 */
	DeferredInstanceProvider(TypeQualifier<T> service, InstanceLocator locator) {
		this.service = service;
		this.locator = locator;
	}

	public static <T> DeferredInstanceProvider<T> from(TypeQualifier<T> service, InstanceLocator locator) {
		return new DeferredInstanceProvider<>(service, locator);
	}

	@Override
	public T get() {
		// Each call selects anew: no result is kept, and instances added to the locator later are
		// seen.
		return locator.select(service).get();
	}

	@Override
	public boolean isUnsatisfied() {
		return locator.select(service).isUnsatisfied();
	}

	@Override
	public Iterator<T> iterator() {
		return locator.select(service).iterator();
	}

	/** The locator the service is selected from. */
	InstanceLocator locator() {
		// Lets Instances.Builder refuse a provider that would select from that very builder.
		return locator;
	}

	@Override
	public TypeQualifier<T> qualifier() {
		return service;
	}

	@Override
	public String toString() {
		return "DeferredInstanceProvider [service=" + service + "]";
	}

	private final InstanceLocator locator;
	private final TypeQualifier<T> service;
}
