package oracle.dbtools.rt.resource.templates.cache;

import java.util.Objects;

import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * The key of a {@link MetadataCache}: one cache per tenant and connection pool. Requests of the
 * same tenant through the same pool share a cache; the principal that first asked is kept for
 * loading it.
 */
final class MetadataCacheIdentifier {

  MetadataCacheIdentifier(CompoundPrincipal principal) {
    this.principal = principal;
    this.tenant = TenantPrincipal.tenant(principal);
    JDBCPrincipal jdbc = principal.principal(JDBCPrincipal.class);
    // A principal without a JDBC part gets a null pool, so all such requests of one tenant share a
    // single key.
    this.pool = jdbc == null ? null : jdbc.getName();
  }

  CompoundPrincipal principal() {
    return principal;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof MetadataCacheIdentifier)) {
      return false;
    }
    MetadataCacheIdentifier other = (MetadataCacheIdentifier) obj;
    // The principal is left out, so identifiers from different principals are equal when their
    // tenant and pool are the same.
    return Objects.equals(tenant, other.tenant) && Objects.equals(pool, other.pool);
  }

  @Override
  public int hashCode() {
    // Hashes only the fields that equals compares, so equal keys always hash alike.
    return Objects.hash(tenant, pool);
  }

  @Override
  public String toString() {
    return "MetadataCacheIdentifier [tenant=" + tenant + ", pool=" + pool + "]";
  }

  private final CompoundPrincipal principal;
  private final TenantPrincipal tenant;
  private final String pool;
}
