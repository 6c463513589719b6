/*
 * Answers whether a compound principal holds a role by collecting candidate role names from its
 * principals that are not tenant, JDBC or anonymous, expanding them through the shared
 * RoleMappings, and checking whether the required role is in the result. setup replaces those
 * process-wide mappings. Until a load succeeds, an empty mapping is used, so names pass through
 * unchanged. The answer is only MEMBER or NOT_KNOWN, so RoleMappers moves on to the next mapper
 * when the role is absent.
 */
package oracle.dbtools.rt.authorization;

import java.io.IOException;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.rt.web.HasRoles;

@Service(provides = { RoleMapper.class, AdditionalRolesMapper.class })
public class AdditionalRolesMapper implements RoleMapper {
	@Override
	public RoleMembership isPrincipalInRole(CompoundPrincipal principal, String role) {
		RoleMembership membership = RoleMembership.NOT_KNOWN;
		// The compound principal is walked as an Iterable of its member principals.
		Collection<String> allRoles = toRoles(principal, role);
		final RoleMappings roleMappings = AdditionalRolesMapper.roleMappings.get();
		// For example, with a rule Manager to Reader,Writer and a following principal named
		// Manager, the set becomes Manager, Reader, Writer, so a check for Writer yields MEMBER.
		allRoles = roleMappings.map(allRoles);
		if (allRoles.contains(role)) {
			membership = RoleMembership.MEMBER;
		}
		return membership;
	}

	/**
	 * Loads the role mappings from the role mapping file in the given folder.
	 *
	 * @param configurationFolder location of configuration data
	 */
	public static void setup(Path configurationFolder) {
		// A null folder leaves the current mappings in place.
		if (configurationFolder != null) {
			Path mappings = configurationFolder.resolve(ROLE_FILE);
			try {
				// A missing file yields an empty mapping. An IOException is only logged and keeps
				// the previous mappings.
				roleMappings.set(new RoleMappings(mappings));
			} catch (IOException e) {
				FallbackLog.log().severe(e);
			}
		}
	}

	// The first non-infrastructure principal is the user; only the roles it
	// reports are taken, while the following principals also contribute their names.
	private Collection<String> toRoles(Iterable<Principal> principals, String requiredRole) {
		// Keeps insertion order and drops duplicate names.
		Set<String> all = new LinkedHashSet<>();
		Iterable<Principal> filtered = filtered(principals);
		Principal user = Iterables.first(filtered);
		// The user's own name is never added; it contributes only the required role, and only when
		// it reports holding it.
		if (user instanceof HasRoles) {
			HasRoles moreRoles = (HasRoles) user;
			if (moreRoles.isInRole(requiredRole)) {
				all.add(requiredRole);
			}
		} else if (user instanceof RoleBasedPrincipal && ((RoleBasedPrincipal) user).isUserInRole(requiredRole)) {
			all.add(requiredRole);
		}
		Iterable<Principal> roles = Iterables.subsequent(filtered);
		for (Principal principal : roles) {
			// Names of the principals after the user are taken as role names; null names are
			// skipped.
			String name = principal.getName();
			if (name != null) {
				all.add(name);
			}
			if (principal instanceof HasRoles) {
				HasRoles moreRoles = (HasRoles) principal;
				if (moreRoles.isInRole(requiredRole)) {
					all.add(requiredRole);
				}
			}
		}
		return all;
	}

	private Iterable<Principal> filtered(Iterable<Principal> principals) {
		return Iterables.select(principals, NOT_INFRA_PRINCIPAL);
	}

	// Starts with an empty mapping so isPrincipalInRole works before setup has run.
	private static final AtomicReference<RoleMappings> roleMappings = new AtomicReference<>(
			new RoleMappings(Collections.<String, String>emptyMap()));

	private static final NotInfrastructurePrincipal NOT_INFRA_PRINCIPAL = new NotInfrastructurePrincipal();

	private static final class NotInfrastructurePrincipal implements Selector<Principal> {
		@Override
		public Boolean apply(Principal x) {
			// The anonymous principal is excluded by identity with the shared ANONYMOUS instance.
			if (x instanceof TenantPrincipal || x instanceof JDBCPrincipal || x == AnonymousPrincipal.ANONYMOUS) {
				return false;
			} else {
				return true;
			}
		}
	}

	private static final String ROLE_FILE = "role-mapping.xml";

}
