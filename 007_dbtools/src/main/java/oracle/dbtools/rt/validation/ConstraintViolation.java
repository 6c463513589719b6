package oracle.dbtools.rt.validation;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A value that broke a validation rule: the object holding it, the field's name and the
 * rule's message.
 *
 * @param <T> the type of the object validated
 */
public final class ConstraintViolation<T> implements Translatable {

	/**
	 * Package-private: only code in this package creates violations.
	 */
	ConstraintViolation(final T rootBean, final String propertyPath, final Object invalidValue, final Translatable message) {
		this.rootBean = rootBean;
		this.propertyPath = propertyPath;
		this.invalidValue = invalidValue;
		this.message = message;
	}

	public T getRootBean() {
		return rootBean;
	}

	/** The name of the field whose value broke the rule. */
	public String getPropertyPath() {
		return propertyPath;
	}

	/**
	 * For an array field, this is the one element that broke the rule, not the whole array.
	 */
	public Object getInvalidValue() {
		return invalidValue;
	}

	@Override
	public String toString(final Iterable<Locale> locales) {
		// The message alone, in the first locale that fits. toString() puts the property path
		// before it, e.g. "name: " and then the message.
		return message.toString(locales);
	}

	@Override
	public String toString() {
		return propertyPath + ": " + message;
	}

	private final Object invalidValue;
	private final Translatable message;
	private final String propertyPath;
	private final T rootBean;
}
