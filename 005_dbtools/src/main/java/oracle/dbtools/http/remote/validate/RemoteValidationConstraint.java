package oracle.dbtools.http.remote.validate;

import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The authorization constraint given by the remote validation service: the request is authorized
 * only when the service found it valid.
 */
class RemoteValidationConstraint implements AuthorizationConstraint {

	/**
	 * Used when the validation service could not be asked: nothing is authorized.
	 */
	static final RemoteValidationConstraint REMOTE_VALIDATION_INTERNAL_ERROR = new RemoteValidationConstraint(new RemoteValidation(false));

	RemoteValidationConstraint(RemoteValidation validation) {
		// Only the valid flag is kept, not the validation object.
		this.valid = validation.valid;
	}

	@Override
	public String name() {
		return "remote.validation";
	}

	@Override
	public AuthenticationChallenge[] challenges() {
		// The array is empty, so no authentication challenge is offered when the constraint fails.
		return new AuthenticationChallenge[0];
	}

	@Override
	public boolean authorized(Principal principal) {
		// The principal is ignored; the outcome depends only on the remote result.
		return valid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RemoteValidationConstraint && equals((AuthorizationConstraint) other);
	}

	@Override
	public boolean equals(AuthorizationConstraint constraint) {
		// Equal when the flags match, so every invalid constraint equals
		// REMOTE_VALIDATION_INTERNAL_ERROR.
		return constraint instanceof RemoteValidationConstraint && ((RemoteValidationConstraint) constraint).valid == valid;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(valid);
	}

	@Override
	public String toString() {
		return "RemoteValidationConstraint [valid=" + valid + "]";
	}

	private final boolean valid;
}
