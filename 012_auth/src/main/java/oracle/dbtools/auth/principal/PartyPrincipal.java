/*
 * Names a party by name and party type, within an identity domain. Equality and hashing use the
 * name, the type and only the domain name of the identity domain, not its service.
 */
package oracle.dbtools.auth.principal;

import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * A principal naming a party (end user, client application or role), within an identity domain.
 */
public final class PartyPrincipal implements Principal {

	private final String name;
	private final PartyType type;
	private final IdentityDomain identityDomain;

	PartyPrincipal(final String name, final PartyType type, final IdentityDomain identityDomain) {
		// The name must not be null, because equals and hashCode dereference it.
		this.name = Objects.requireNonNull(name);
		this.type = type;
		this.identityDomain = identityDomain;
	}

	@Override
	public String getName() {
		return name;
	}

	public PartyType type() {
		return type;
	}

	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof PartyPrincipal)) {
			return false;
		}
		final PartyPrincipal other = (PartyPrincipal) obj;
		// Only domain() is compared, so the same user seen through two services of one domain
		// counts as one principal.
		return name.equals(other.name) && type == other.type
				&& Objects.equals(identityDomain.domain(), other.identityDomain.domain());
	}

	@Override
	public int hashCode() {
		// Leaving the domain out of the hash still agrees with equals, because equal principals
		// always share a name and a type.
		return Objects.hash(name, type);
	}

	@Override
	public String toString() {
		// For example, END_USER:name; the domain is not shown.
		return type + ":" + name;
	}
}
