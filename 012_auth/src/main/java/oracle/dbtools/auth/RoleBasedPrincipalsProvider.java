/*
 * Builds role-aware principals whose roles pass through the role mappings, then are deduplicated
 * in first-seen order when build runs. A principal can also be made from an existing principal or
 * from a list of principals, where the first is the user and the rest are roles. toString and
 * fromString turn a principal into URL-encoded text and back. Each builder starts from the
 * provider's identity domain.
 */
package oracle.dbtools.auth;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes {@link RoleBasedPrincipal}s whose roles pass through the configured {@link RoleMappings}.
 */
@Provides
public class RoleBasedPrincipalsProvider implements RoleBasedPrincipals {

	/**
	 * Applied on every build, including the builds done by fromString and principal, so roles that
	 * are read back are mapped again.
	 */
	private final RoleMappings mappings;
	private final IdentityDomain identityDomain;

	@Inject
	public RoleBasedPrincipalsProvider(final RoleMappings mappings) {
		// The injected form uses no identity domain.
		this(mappings, IdentityDomain.none());
	}

	public RoleBasedPrincipalsProvider(final RoleMappings mappings, final IdentityDomain identityDomain) {
		this.mappings = mappings;
		this.identityDomain = identityDomain;
	}

	@Override
	public Builder builder(final String user) {
		// A null user fails here instead of later at build.
		return new PrincipalBuilder(Objects.requireNonNull(user));
	}

	@Override
	public Builder builder(final Principal principal) {
		final PrincipalBuilder builder = new PrincipalBuilder(principal.getName());
		if (principal instanceof HasRolesPrincipal) {
			builder.add(((HasRolesPrincipal) principal).roles());
		}
		// A RoleBasedPrincipal's domain wins; a PartyPrincipal's domain is used otherwise; any
		// other principal keeps the provider's default domain.
		if (principal instanceof RoleBasedPrincipal) {
			builder.identityDomain(((RoleBasedPrincipal) principal).identityDomain());
		} else if (principal instanceof PartyPrincipal) {
			builder.identityDomain(((PartyPrincipal) principal).identityDomain());
		}
		return builder;
	}

	@Override
	public RoleBasedPrincipal principal(final Iterable<? extends Principal> principals) {
		if (principals == null) {
			return null;
		}
		final Iterator<? extends Principal> all = principals.iterator();
		if (!all.hasNext()) {
			return null;
		}
		// For example, [alice, admin, dev] gives user alice with roles admin and dev, plus any
		// roles that alice already carries.
		final Builder builder = builder(all.next());
		while (all.hasNext()) {
			builder.add(all.next().getName());
		}
		return builder.build();
	}

	/**
	 * The name, then each role, URL encoded and joined by '&amp;'.
	 */
	@Override
	public String toString(final RoleBasedPrincipal principal) {
		// Each part is encoded so that an '&' inside a name cannot split it; for example, name
		// "a&b" with role "x" gives "a%26b&x".
		final StringBuilder text = new StringBuilder(encode(principal.getName()));
		// Principals without a role list are written as their name only, and the resolver and
		// identity domain are never written.
		if (principal instanceof HasRolesPrincipal) {
			for (String role : ((HasRolesPrincipal) principal).roles()) {
				text.append('&').append(encode(role));
			}
		}
		return text.toString();
	}

	@Override
	public RoleBasedPrincipal fromString(final String text) {
		// fromString rebuilds with the provider's default domain and no resolver.
		final String[] parts = text.split("&");
		final Builder builder = builder(URLDecoder.decode(parts[0], StandardCharsets.UTF_8));
		for (int i = 1; i < parts.length; ++i) {
			builder.add(URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
		}
		return builder.build();
	}

	private static String encode(final String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private final class PrincipalBuilder implements Builder {
		private final String user;
		private final List<String> roles = new ArrayList<String>();
		private RolesResolver resolver;
		private IdentityDomain domain = identityDomain;

		PrincipalBuilder(final String user) {
			this.user = user;
		}

		@Override
		public Builder add(final Iterable<String> roles) {
			if (roles != null) {
				for (String role : roles) {
					this.roles.add(role);
				}
			}
			return this;
		}

		@Override
		public Builder add(final String... roles) {
			Collections.addAll(this.roles, roles);
			return this;
		}

		@Override
		public Builder resolver(final RolesResolver resolver) {
			this.resolver = resolver;
			return this;
		}

		@Override
		public Builder identityDomain(final IdentityDomain identityDomain) {
			// A null domain is replaced by the "none" domain.
			this.domain = identityDomain == null ? IdentityDomain.none() : identityDomain;
			return this;
		}

		@Override
		public RoleBasedPrincipal build() {
			// Whatever mapRoles returns is deduplicated in order; for example, [a, b, a] becomes
			// [a, b] when the mapping leaves the roles unchanged.
			return new Impl(user, new LinkedHashSet<String>(mappings.mapRoles(roles)), resolver, domain);
		}
	}

	private static final class Impl implements RoleBasedPrincipal, HasRolesPrincipal {
		private final String name;
		private final Collection<String> roles;
		private final RolesResolver resolver;
		private final IdentityDomain identityDomain;

		Impl(final String name, final Collection<String> roles, final RolesResolver resolver,
				final IdentityDomain identityDomain) {
			this.name = name;
			// Wrapped so that callers of roles() cannot change the set.
			this.roles = Collections.unmodifiableCollection(roles);
			this.resolver = resolver;
			this.identityDomain = identityDomain;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isUserInRole(final String role) {
			// The resolver is asked only about roles that are not in the set.
			return roles.contains(role) || (resolver != null && resolver.isUserInRole(role));
		}

		@Override
		public IdentityDomain identityDomain() {
			return identityDomain;
		}

		@Override
		public Iterable<String> roles() {
			return roles;
		}

		@Override
		public String toString() {
			// For example, "alice[admin, dev]".
			return name + roles;
		}
	}
}
