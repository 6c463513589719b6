/*
 * Abstract base for ICAP scan failures, holding a translatable message and an optional cause; the
 * one-argument constructor passes a null cause.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract class ICAPException extends TranslatableExceptionBase {

	private static final long serialVersionUID = 5559805768976297473L;

	protected ICAPException(final Translatable message) {
		this(message, null);
	}

	protected ICAPException(final Translatable message, final Throwable cause) {
		super(message, cause);
	}
}
