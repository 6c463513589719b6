/*
 * Signals that a required form field was absent, keeping its name both for the translatable
 * message and for callers to read back.
 */
package oracle.dbtools.common.util;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;

/**
 * A required form field was not submitted.
 */
public class MissingFormFieldException extends TranslatableExceptionBase {

	/**
	 * Package-private, so only code in this package raises it; the name fills placeholder {0} of
	 * the fallback text.
	 */
	MissingFormFieldException(final String missingField) {
		super(new TranslatableMessage(CommonMessages.class, CommonMessages.FormFields_0,
				"The form field {0} is missing.", missingField));
		this.missingField = missingField;
	}

	/**
	 * The name of the field.
	 */
	public String missingField() {
		return missingField;
	}

	private final String missingField;

	private static final long serialVersionUID = -2419560861004447214L;
}
