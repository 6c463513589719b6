/*
 * Builds the translatable messages for connect descriptor failures. Each one is keyed in
 * DbCommonMessages and takes the descriptor text, the parameter, and either the match counts or
 * the offending value as arguments. ConnectDescriptorMutator picks the message and wraps it
 * together with its internal cause.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class ConnectDescriptorMutatorException extends TranslatableExceptionBase {

	private static final long serialVersionUID = -3494401069187170248L;

	ConnectDescriptorMutatorException(Translatable message) {
		super(message);
	}

	ConnectDescriptorMutatorException(Translatable message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Arguments are input, parameter, found, expected, in that order; the count had to match
	 * exactly.
	 */
	static final TranslatableMessage foundNotExact(final CharSequence input, final ConnectDescriptorMutator.Parameter parameter, final int found, final int expected) {
		return new TranslatableMessage(DbCommonMessages.class, "CONNDESC_FOUND_NOT_EXACT", "", new Object[] { enquoteEmpty(input), parameter, found,expected });
	}

	/**
	 * Fewer matches were found than the minimum in expected.
	 */
	static final TranslatableMessage foundNotEnough(final CharSequence input, final ConnectDescriptorMutator.Parameter parameter, final int found, final int expected) {
		return new TranslatableMessage(DbCommonMessages.class, "CONNDESC_FOUND_NOT_ENOUGH", "", new Object[] { enquoteEmpty(input), parameter, found, expected });
	}

	/**
	 * The value is text already present in the descriptor.
	 */
	static final TranslatableMessage invalidValue(final CharSequence input, final ConnectDescriptorMutator.Parameter parameter, final CharSequence value) {
		return new TranslatableMessage(DbCommonMessages.class, "CONNDESC_INVALID_VALUE", "", new Object[] { enquoteEmpty(input), parameter, enquoteEmpty(value) });
	}

	/**
	 * The value is the caller's replacement, which may be null.
	 */
	static final TranslatableMessage invalidReplacement(final CharSequence input, final ConnectDescriptorMutator.Parameter parameter, final CharSequence value) {
		return new TranslatableMessage(DbCommonMessages.class, "CONNDESC_INVALID_REPLACEMENT", "", new Object[] { enquoteEmpty(input), parameter, enquoteEmpty(value) });
	}

	/**
	 * Null becomes the literal "null" and empty becomes two quote marks, so a missing or blank
	 * value still shows in the message.
	 */
	private static CharSequence enquoteEmpty(final CharSequence csq) {
		if (csq == null) {
			return "null";
		} else if (csq.length() == 0) {
			return "\"\"";
		} else {
			return csq;
		}
	}
}
