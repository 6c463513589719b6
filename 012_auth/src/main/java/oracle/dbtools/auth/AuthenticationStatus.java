package oracle.dbtools.auth;

/**
 * The outcome of an authentication attempt.
 */
public enum AuthenticationStatus {
	/** Credentials were verified */
	VALID,
	/** Credentials were rejected */
	INVALID,
	/** The authenticator has no opinion on the credentials */
	UNKNOWN,
	/** The user is known but lacks the privilege */
	NOT_AUTHORIZED,
	/** The resource needs no authentication */
	PUBLIC
}
