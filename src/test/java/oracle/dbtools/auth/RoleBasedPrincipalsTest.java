/*
 * Round-trips a principal through the provider's text form. The name and roles hold spaces,
 * ampersands, equals and percent signs, to show that the encoding keeps them intact.
 */
package oracle.dbtools.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.IdentityRoleMappings;

/**
 * The text form of a principal that an OAuth session keeps as its state.
 */
class RoleBasedPrincipalsTest {

    @Test
    void aPrincipalReadBackFromItsTextHasItsNameAndRolesWhateverTheyHold() {
        RoleBasedPrincipals principals = new RoleBasedPrincipalsProvider(new IdentityRoleMappings(), IdentityDomain.none());
        RoleBasedPrincipal principal = principals.builder("ann & co").add("HR Reader", "a&b=c%").build();
        RoleBasedPrincipal read = principals.fromString(principals.toString(principal));
        assertEquals("ann & co", read.getName());
        assertTrue(read.isUserInRole("HR Reader") && read.isUserInRole("a&b=c%"));
        // "HR" being refused shows that a role read back is not split at its space.
        assertFalse(read.isUserInRole("HR"));
    }
}
