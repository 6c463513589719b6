/*
 * Gives Statement.Parameter implementations shared value conversion and direction tests, both
 * derived from type() and access().
 */
package oracle.dbtools.common.stmt;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.StreamCopy;

public abstract class StatementParameterBase
		implements Statement.Parameter {


	/**
	 * Converts {@code value} to this parameter's physical type, honoring the
	 * special cases for {@link UnknownParameterType}, {@link InputStream} and {@link Reader}.
	 */
	@Override
	public Object cast(Object value) {
		if (value == null) {
			return null;
		}
		// UnknownParameterType marks a parameter whose values pass through unchanged, as does any
		// value already of the physical type.
		if (UnknownParameterType.class == type() || type().isInstance(value)) {
			return value;
		}
		if (InputStream.class == type() && value instanceof CharSequence) {
			try {
				return StreamCopy.toInputStream((CharSequence) value);
			} catch (IOException e) {
				// The checked IOException is rethrown unchecked, since cast declares no
				// exceptions.
				throw UnrecoverableException.unrecoverable(e);
			}
		}
		if (Reader.class == type() && value instanceof CharSequence) {
			return Readers.reader((CharSequence) value);
		}
		// Anything else is parsed from its string form, so an Integer type given "42" hands the
		// text 42 to PrimitiveTypes.valueOf.
		return PrimitiveTypes.valueOf(value.toString(), type());
	}

	@Override
	public final boolean inbound() {
		// INOUT counts as both inbound and outbound.
		return access() == ParameterAccess.IN || access() == ParameterAccess.INOUT;
	}

	@Override
	public final boolean outbound() {
		return access() == ParameterAccess.OUT || access() == ParameterAccess.INOUT;
	}
}
