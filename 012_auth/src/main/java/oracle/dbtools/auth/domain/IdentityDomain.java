package oracle.dbtools.auth.domain;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipalsProvider;
import oracle.dbtools.auth.roles.IdentityRoleMappings;

/**
 * The identity domain (tenant) and service a request belongs to. Within a domain, user names
 * and domain-specific role names carry the prefix <code>domain.</code>; {@link #none()} is the
 * absence of a domain, where every name stands as it is.
 */
public final class IdentityDomain {

	/**
	 * Domain and service are both null here, so hasIdentityDomain() is false.
	 */
	private static final IdentityDomain NONE = new IdentityDomain(null, null);

	private final String domain;
	private final String service;

	private IdentityDomain(final String domain, final String service) {
		this.domain = domain;
		this.service = service;
	}

	public static IdentityDomain none() {
		return NONE;
	}

	/** The domain with the given service; {@link #none()} when no domain is named. */
	public static IdentityDomain identityDomain(final String domain, final String service) {
		// Null and empty both mean no domain; every other instance therefore has a non-empty
		// domain.
		if (domain == null || domain.isEmpty()) {
			return NONE;
		}
		return new IdentityDomain(domain, service);
	}

	public boolean hasIdentityDomain() {
		return domain != null;
	}

	public String domain() {
		return domain;
	}

	public String service() {
		return service;
	}

	/**
	 * The name without the domain prefix; null when the name lacks it. Without a domain the name
	 * is returned unchanged.
	 */
	public String stripPrefixIfPresent(final String name) {
		// Without a domain, a null name comes back as null.
		if (!hasIdentityDomain() || name == null) {
			return name;
		}
		final String prefix = domain + '.';
		// With domain acme, "acme.bob" gives "bob" and both "bob" and "other.bob" give null.
		return name.startsWith(prefix) ? name.substring(prefix.length()) : null;
	}

	/** True unless the role is prefixed by another domain. */
	public boolean isValidRole(final String role) {
		if (!hasIdentityDomain() || role == null) {
			return true;
		}
		// Only the text before the first dot counts as a prefix; "acme.a.b" is valid in acme.
		final int dot = role.indexOf('.');
		// An unprefixed role like "admin" is valid in every domain; "other.admin" is not valid in
		// acme.
		return dot < 0 || domain.equals(role.substring(0, dot));
	}

	/**
	 * The same user confined to this domain: only the roles valid here are kept.
	 */
	public RoleBasedPrincipal verify(final RoleBasedPrincipal principal) {
		// Only a HasRolesPrincipal can list its roles; any other principal starts with an empty
		// list.
		final List<String> roles = new ArrayList<String>();
		if (principal instanceof HasRolesPrincipal) {
			for (String role : ((HasRolesPrincipal) principal).roles()) {
				if (isValidRole(role)) {
					roles.add(role);
				}
			}
		}
		// The resolver repeats the domain check before asking the original principal, so roles
		// from other domains stay refused even when queried by name.
		return new RoleBasedPrincipalsProvider(new IdentityRoleMappings(), this).builder(principal.getName())
				.add(roles)
				.resolver(role -> isValidRole(role) && principal.isUserInRole(role))
				.identityDomain(this)
				.build();
	}

	@Override
	public String toString() {
		// For example "acme/svc"; the service may print as null.
		return hasIdentityDomain() ? domain + '/' + service : "none";
	}
}
