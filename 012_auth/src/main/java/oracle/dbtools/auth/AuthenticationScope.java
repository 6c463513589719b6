package oracle.dbtools.auth;

/**
 * Which authenticators apply to a request: all of them, or all but those that verify an existing
 * session.
 */
public enum AuthenticationScope {
	ALL, IGNORE_SESSIONS
}
