/*
 * Creates party principals through a single shared instance. endUser() and builder() return a
 * Builder so the caller can set the domain or the type before calling build(). role() builds
 * straight away, with no domain. builder(Principal) carries over what it can from the principal it
 * is given.
 */
package oracle.dbtools.auth.principal;

import java.security.Principal;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * Makes {@link PartyPrincipal}s.
 */
public final class PartyPrincipals {

	private static final PartyPrincipals INSTANCE = new PartyPrincipals();

	private PartyPrincipals() {
	}

	public static PartyPrincipals instance() {
		return INSTANCE;
	}

	public Builder endUser(final String name) {
		return new Builder(name, PartyType.END_USER);
	}

	public PartyPrincipal role(final String name) {
		return new Builder(name, PartyType.ROLE).build();
	}

	/** An end user of the principal's name, keeping its identity domain if it has one. */
	public Builder builder(final Principal principal) {
		// A PartyPrincipal keeps its own type and domain; every other kind of principal starts as
		// an end user.
		if (principal instanceof PartyPrincipal) {
			final PartyPrincipal party = (PartyPrincipal) principal;
			return new Builder(party.getName(), party.type()).identityDomain(party.identityDomain());
		}
		final Builder builder = endUser(principal.getName());
		// Only role-based principals carry a domain; any other principal is left with no domain.
		if (principal instanceof RoleBasedPrincipal) {
			builder.identityDomain(((RoleBasedPrincipal) principal).identityDomain());
		}
		return builder;
	}

	public static final class Builder {
		private final String name;
		private PartyType type;
		/**
		 * Every built principal has a domain, because null is replaced by none().
		 */
		private IdentityDomain identityDomain = IdentityDomain.none();

		Builder(final String name, final PartyType type) {
			this.name = name;
			this.type = type;
		}

		public Builder identityDomain(final IdentityDomain identityDomain) {
			this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
			return this;
		}

		public Builder partyType(final PartyType type) {
			// Lets a principal copied through builder(Principal) be given a different type, for
			// example changing an end user into a client application.
			this.type = type;
			return this;
		}

		public PartyPrincipal build() {
			// A null name fails here, because the PartyPrincipal constructor requires it.
			return new PartyPrincipal(name, type, identityDomain);
		}
	}
}
