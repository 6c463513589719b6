package oracle.dbtools.auth.sessions;

import oracle.dbtools.common.identifiers.Identifier;

/**
 * A token identifying a session, together with its kind,
 * creation time and duration.
 */
public interface SecurityToken extends Identifier {
	/**
	 * Duration in seconds; TokenDurationValidator multiplies it by 1000 to compare with created.
	 */
	long duration();

	/**
	 * Creation time in epoch milliseconds, as compared with System.currentTimeMillis.
	 */
	long created();

	Kind kind();

	public static enum Kind {
		THIRD_PARTY, FIRST_PARTY, REFRESH
	}
}
