/*
 * Unchecked exception that carries the name of a failed authorization constraint and an optional
 * error.
 */
package oracle.dbtools.plugin.api.security;

public class NotAuthorizedException extends RuntimeException {
	private static final long serialVersionUID = -7587679372696218178L;

	private final AuthorizationError error;

	private final String authorizationConstraint;

	public NotAuthorizedException(String authorizationConstraintName) {
		this(authorizationConstraintName, null, null);
	}

	/**
	 * The name is required and is checked after super, so a null name throws NullPointerException;
	 * error and cause may be null.
	 */
	public NotAuthorizedException(String authorizationConstraintName, AuthorizationError error, Throwable cause) {
		super(cause);
		if (authorizationConstraintName == null) {
			throw new NullPointerException();
		}
		this.authorizationConstraint = authorizationConstraintName;
		this.error = error;
	}

	public AuthorizationError error() {
		return this.error;
	}

	/**
	 * Renders, for example, NotAuthorizedException [authConstraint=admin, error=null] when no
	 * error was given.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NotAuthorizedException [authConstraint=");

		builder.append(this.authorizationConstraint 
					+ ", error=" 
					+ this.error 
					+ "]");

		return builder.toString();
	}
}
