package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Asks for the identity domain of the request being authenticated; {@link IdentityDomain#none()}
 * until answered.
 */
public class IdentityDomainCallback implements Callback {

	/**
	 * Starts as none so the getter never returns null, even when no handler answers.
	 */
	private IdentityDomain identityDomain = IdentityDomain.none();

	public IdentityDomain getIdentityDomain() {
		return identityDomain;
	}

	public void setIdentityDomain(final IdentityDomain identityDomain) {
		// Null is mapped to none to keep the getter non-null.
		this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
	}
}
