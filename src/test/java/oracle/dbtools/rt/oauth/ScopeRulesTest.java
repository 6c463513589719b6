/*
 * Checks two authorization pieces: which scope the clients scope provider gives a path, and which
 * roles AdditionalRolesMapper grants from a role-mapping.xml file in the folder passed to its
 * static setup. Since setup is static, each test ends by pointing the mapper at a folder that is
 * never created.
 */
package oracle.dbtools.rt.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AdditionalRolesMapper;
import oracle.dbtools.rt.authorization.RoleMembership;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.client.ClientsOAuthScopeProvider;

/** The scope a path needs and the roles a principal holds, as the OAuth checks decide them. */
class ScopeRulesTest {

  /**
   * A new temporary folder for each test.
   */
  @TempDir
  Path folder;

  @AfterEach
  void noMappings() {
    AdditionalRolesMapper.setup(folder.resolve("none"));
  }

  @Test
  void clientPathsNeedTheClientScopeOthersNone() {
    ClientsOAuthScopeProvider provider = new ClientsOAuthScopeProvider();
    // The first argument is null; the collection path and an item path under it share one scope
    // identifier instance.
    TenantIdentifier collection = provider.scopeForPath(null, "oauth2/clients/");
    assertNotNull(collection);
    assertSame(collection, provider.scopeForPath(null, "oauth2/clients/12"));
    // Other oauth2 paths and ordinary resource paths get no scope.
    assertNull(provider.scopeForPath(null, "oauth2/scopes/"));
    assertNull(provider.scopeForPath(null, "hr/employees/"));
  }

  @Test
  void mappedRolesFollowTransitivelyAndInfrastructureGrantsNone() throws Exception {
    Properties mappings = new Properties();
    // {name} is a placeholder: role Team SQL maps to SQL Developer, which the next entry maps on
    // to Reader and OAuth2 Client Developer.
    mappings.setProperty("Team {name}", "{name} Developer");
    mappings.setProperty("SQL Developer", "Reader,OAuth2 Client Developer");
    try (var out = Files.newOutputStream(folder.resolve("role-mapping.xml"))) {
      mappings.storeToXML(out, null);
    }
    AdditionalRolesMapper.setup(folder);
    AdditionalRolesMapper mapper = new AdditionalRolesMapper();
    Principal user = PartyPrincipals.instance().endUser("scott").build();
    CompoundPrincipal team = CompoundPrincipal.compound(user, PartyPrincipals.instance().role("Team SQL"));

    // Trace: the compound principal holds role Team SQL, giving SQL Developer, and one step
    // further OAuth2 Client Developer.
    assertEquals(RoleMembership.MEMBER, mapper.isPrincipalInRole(team, "SQL Developer"));
    assertEquals(RoleMembership.MEMBER, mapper.isPrincipalInRole(team, "OAuth2 Client Developer"));
    // A role no mapping reaches is NOT_KNOWN rather than a refusal.
    assertEquals(RoleMembership.NOT_KNOWN, mapper.isPrincipalInRole(team, "Listener Administrator"));

    // a tenant named like a role is no role of the user
    CompoundPrincipal tenant = CompoundPrincipal.compound(user,
        JDBCIdentifiers.tenantPrincipal("Team SQL", new TenantIdentifier(1, 1)));
    // The tenant principal carries the same name as the mapped role yet matches no mapping.
    assertEquals(RoleMembership.NOT_KNOWN, mapper.isPrincipalInRole(tenant, "SQL Developer"));
  }
}
