/*
 * An IllegalStateException whose message says that adding a deferred provider would form a
 * reference cycle, because its locator reference points back at the receiving locator.
 */
package oracle.dbtools.plugin.api.di;

public class DeferredInstanceProviderCycleException extends IllegalStateException {

	private static final long serialVersionUID = 1919489259671584491L;

	/**
	 * Package-private, so only code in this package can raise it.
	 */
	DeferredInstanceProviderCycleException(
			DeferredInstanceProvider<?> deferredInstanceProvider) {
		super(message(deferredInstanceProvider));
	}

	private static String message(
			DeferredInstanceProvider<?> deferredInstanceProvider) {
		final StringBuilder sb = new StringBuilder();
		final String locator = InstanceLocator.class.getSimpleName();
		sb.append("Cannot add ");
		// Uses the provider's runtime class, so subclasses appear by their own name.
		sb.append(deferredInstanceProvider.getClass().getSimpleName());
		sb.append(" whose ");
		sb.append(locator);
		sb.append(" reference points at this ");
		sb.append(locator);
		sb.append(" instance, as it will cause a reference cycle");
		return sb.toString();
	}

}
