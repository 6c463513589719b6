/*
 * Decides whether a stored token may still be accepted.
 */
package oracle.dbtools.auth.sessions;

public interface SecurityTokenValidator {
	
	boolean isValid(SecurityToken _token);
}
