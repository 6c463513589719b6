package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An exception whose message can be rendered in the caller's preferred locale.
 */
public interface TranslatableException {

	/**
	 * unrecoverable() reuses this message when it wraps such an exception.
	 */
	Translatable getTranslatableMessage();
}
