package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The outcome of an {@link Authenticator}: a status and, when valid, the authenticated principals
 * (the user first, then its roles), plus a context of values to carry with the request.
 */
public final class AuthenticationResult implements Iterable<Principal> {

	/**
	 * These instances are shared because they carry no principals, no challenge and no context,
	 * and none of their fields can change.
	 */
	private static final AuthenticationResult UNKNOWN = new AuthenticationResult(AuthenticationStatus.UNKNOWN);
	private static final AuthenticationResult INVALID = new AuthenticationResult(AuthenticationStatus.INVALID);
	private static final AuthenticationResult PUBLIC = new AuthenticationResult(AuthenticationStatus.PUBLIC);

	private final AuthenticationStatus status;
	private final List<Principal> principals;
	private final AuthenticationChallenge challenge;
	private final Map<String, Object> context;

	private AuthenticationResult(final AuthenticationStatus status) {
		this(status, Collections.<Principal>emptyList(), null, Collections.<String, Object>emptyMap());
	}

	private AuthenticationResult(final AuthenticationStatus status, final List<Principal> principals,
			final AuthenticationChallenge challenge, final Map<String, Object> context) {
		this.status = status;
		// Wraps the list without copying it. Every caller passes a list that it does not change
		// afterwards.
		this.principals = Collections.unmodifiableList(principals);
		this.challenge = challenge;
		this.context = Collections.unmodifiableMap(context);
	}

	public static AuthenticationResult unknown() {
		return UNKNOWN;
	}

	public static AuthenticationResult invalid() {
		return INVALID;
	}

	/**
	 * Unlike invalid(), this carries a challenge and creates a new instance on each call.
	 */
	public static AuthenticationResult invalid(final AuthenticationChallenge challenge) {
		return new AuthenticationResult(AuthenticationStatus.INVALID, Collections.<Principal>emptyList(), challenge,
				Collections.<String, Object>emptyMap());
	}

	public static AuthenticationResult notAuthorized(final AuthenticationChallenge challenge) {
		return new AuthenticationResult(AuthenticationStatus.NOT_AUTHORIZED, Collections.<Principal>emptyList(),
				challenge, Collections.<String, Object>emptyMap());
	}

	public static AuthenticationResult publicResource() {
		return PUBLIC;
	}

	/** Starts a valid result for the named end user; roles are added to the builder. */
	public static Builder valid(final String user) {
		return new Builder(user);
	}

	public static AuthenticationResult valid(final Principal principal) {
		// A mutable copy, so the principal's roles can be appended after it.
		final List<Principal> all = new ArrayList<Principal>(Collections.singletonList(principal));
		// a principal that knows its roles is followed by them, as the user is by its roles
		if (principal instanceof HasRolesPrincipal) {
			for (String role : ((HasRolesPrincipal) principal).roles()) {
				// Each role name becomes a role principal, placed after the principal that holds
				// it.
				all.add(PartyPrincipals.instance().role(role));
			}
		}
		return valid(all);
	}

	/** A valid result for the principals: the first is the user, the rest its roles. */
	public static AuthenticationResult valid(final Iterable<? extends Principal> principals) {
		final List<Principal> all = new ArrayList<Principal>();
		// A null iterable gives a VALID result with no principals.
		if (principals != null) {
			for (Principal principal : principals) {
				all.add(principal);
			}
		}
		// A valid result never carries a challenge.
		return new AuthenticationResult(AuthenticationStatus.VALID, all, null, Collections.<String, Object>emptyMap());
	}

	public AuthenticationStatus status() {
		return status;
	}

	public boolean isValid() {
		return status == AuthenticationStatus.VALID;
	}

	public boolean isPublic() {
		return status == AuthenticationStatus.PUBLIC;
	}

	public AuthenticationChallenge challenge() {
		return challenge;
	}

	public Map<String, Object> context() {
		return context;
	}

	@Override
	public Iterator<Principal> iterator() {
		return principals.iterator();
	}

	/** A builder holding this result's values, to add context to */
	public Modifier modify() {
		return new Modifier(this);
	}

	@Override
	public String toString() {
		// For example "VALID [user, role]", or just "UNKNOWN" when there are no principals.
		return status + (principals.isEmpty() ? "" : " " + principals);
	}

	/** Builds a valid result for an end user and its roles. */
	public static final class Builder {
		private final String user;
		private final List<String> roles = new ArrayList<String>();
		/**
		 * Unless set, the user has no identity domain and is an end user.
		 */
		private IdentityDomain identityDomain = IdentityDomain.none();
		private PartyType partyType = PartyType.END_USER;

		Builder(final String user) {
			this.user = user;
		}

		public Builder add(final Iterable<String> roles) {
			for (String role : roles) {
				this.roles.add(role);
			}
			return this;
		}

		public Builder add(final String... roles) {
			// Duplicates are kept here, and remove(role) drops every one of them.
			Collections.addAll(this.roles, roles);
			return this;
		}

		/** Takes every occurrence of the role out of the result. */
		public Builder remove(final String role) {
			this.roles.removeIf(role::equals);
			return this;
		}

		public Builder identityDomain(final IdentityDomain identityDomain) {
			this.identityDomain = identityDomain;
			return this;
		}

		public Builder partyType(final PartyType partyType) {
			this.partyType = partyType;
			return this;
		}

		public AuthenticationResult build() {
			final PartyPrincipals parties = PartyPrincipals.instance();
			final List<Principal> all = new ArrayList<Principal>();
			// The user principal is added first, then the roles in the order they were added,
			// duplicates included.
			final PartyPrincipal party = parties.endUser(user).partyType(partyType).identityDomain(identityDomain).build();
			all.add(party);
			for (String role : roles) {
				all.add(parties.role(role));
			}
			return valid(all);
		}
	}

	/** Copies a result, adding values to its context. */
	public static final class Modifier {
		private final AuthenticationResult original;
		private final Map<String, Object> context;

		Modifier(final AuthenticationResult original) {
			this.original = original;
			// A LinkedHashMap keeps insertion order, and putting an existing key again replaces
			// its value.
			this.context = new LinkedHashMap<String, Object>(original.context);
		}

		public Modifier context(final String key, final Object value) {
			context.put(key, value);
			return this;
		}

		public AuthenticationResult build() {
			return new AuthenticationResult(original.status, original.principals, original.challenge, context);
		}
	}
}
