/*
 * Covers authorization at two levels: a PrivilegeConstraintImpl built directly from a role list,
 * and the constraints that the Services container assembles for the built-in privileges. Both
 * levels are checked with principals from the user helper, which reports only the roles it was
 * given.
 */
package oracle.dbtools.auth.privileges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivilegesProvider;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * Authorization: who a privilege admits, and the roles that hold the built-in privileges.
 */
class PrivilegesTest {

    /**
     * Role checks are List.contains, so a role must equal the privilege's role string exactly,
     * case included.
     */
    private static RoleBasedPrincipal user(final String name, final String... roles) {
        final List<String> held = Arrays.asList(roles);
        return new RoleBasedPrincipal() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isUserInRole(final String role) {
                return held.contains(role);
            }

            @Override
            public IdentityDomain identityDomain() {
                return null;
            }
        };
    }

    @Test
    void aPrivilegeAdmitsAuthenticatedUsersHoldingOneOfItsRoles() {
        // A user needs any one of the listed roles, not all of them: ann holds admin and passes,
        // while bob holds neither.
        final PrivilegeConstraintImpl editors = new PrivilegeConstraintImpl("edit", Arrays.asList("editor", "admin"));
        assertFalse(editors.authorized(null), "no principal, no access");
        assertTrue(editors.authorized(user("ann", "reader", "admin")));
        assertFalse(editors.authorized(user("bob", "reader")));
        // A plain Principal lambda has no role check, so a privilege with roles refuses it even
        // though it is a principal.
        final Principal plain = () -> "carl";
        assertFalse(editors.authorized(plain), "a principal without roles holds none");

        // An empty role list reduces the check to having a principal: any non-null principal
        // passes, and null still fails.
        final PrivilegeConstraintImpl anyone = new PrivilegeConstraintImpl("any", Collections.emptyList());
        assertTrue(anyone.authorized(plain), "no roles: any authenticated user");
        assertFalse(anyone.authorized(null));
    }

    @Test
    void builtInPrivilegesAreHeldByTheirRoles() {
        // The container is given the constraint, privilege-set and built-in privilege providers,
        // and PrivilegeConstraints is acquired from it.
        final PrivilegeConstraints constraints = Services.builder()
                .add(PrivilegeConstraintsProvider.class, PrivilegeSetsProvider.class, BuiltInPrivilegesProvider.class).build()
                .acquire(PrivilegeConstraints.class);

        final AuthorizationConstraint conf = constraints.constraint(BuiltInPrivileges.CONFIGURATIONS);
        // Configurations admits both System Administrator and Listener Administrator but not SQL
        // Developer, who does get resource modules; AUTHENTICATED admits a user with no roles at
        // all.
        assertTrue(conf.authorized(user("admin", "System Administrator")));
        assertTrue(conf.authorized(user("legacy", "Listener Administrator")));
        assertFalse(conf.authorized(user("dev", "SQL Developer")));
        assertTrue(constraints.constraint(BuiltInPrivileges.RESOURCE_MODULES).authorized(user("dev", "SQL Developer")));
        assertTrue(constraints.constraint(BuiltInPrivileges.AUTHENTICATED).authorized(user("nobody")));
        assertEquals(BuiltInPrivileges.CONFIGURATIONS, conf.name());

        // Lookup takes the full name held in BuiltInPrivileges; an unqualified or unknown name
        // throws IllegalArgumentException instead of yielding a constraint.
        assertThrows(IllegalArgumentException.class, () -> constraints.constraint("Configurations"), "short names are not known");
        assertThrows(IllegalArgumentException.class, () -> constraints.constraint("no.such.Privilege"));
    }
}
