package oracle.dbtools.rt.tenants;

import java.security.Principal;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.ecid.ECIDPrincipals;
import oracle.dbtools.rt.home.TenantsProvider;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * A utility class for creating a {@link TenantPrincipal}.
 */
public abstract class Tenants
{
  private Tenants()
  {
    // utility pattern
  }

  /**
   * Creates a {@link CompoundPrincipal} for an anonymous user, carrying the
   * {@link TenantPrincipal} resolved for the supplied tenantIdentifier.
   * 
   * @param tenantIdentifier
   *          a String which may be used to resolve the tenant principal
   * @return the {@link CompoundPrincipal}
   */
  @Deprecated
  public static CompoundPrincipal anonymousTenant(final String tenantIdentifier)
  {
    // Builds the anonymous compound principal fresh from the constant on every call, so the ECID
    // principal added here reflects the current call, not class loading.
    return tenant(ECIDPrincipals.ecidPrincipal(ANONYMOUS), tenantIdentifier);
  }

  /**
   * Compound holding only the anonymous principal. It is declared below its first use, which is
   * fine because it is a static field read only when the method runs.
   */
  private static final CompoundPrincipal ANONYMOUS = CompoundPrincipal.compound(new Principal[] { AnonymousPrincipal.ANONYMOUS });

  /**
   * Replaces any {@link TenantPrincipal} in the supplied compoundPrincipal with
   * one for the supplied tenantIdentifier.
   * 
   * @param existing
   *          the {@link CompoundPrincipal} which may contain any existing
   *          {@link TenantPrincipal} which will be replaced with the newly
   *          created {@link TenantPrincipal}.
   * @param tenantIdentifier
   *          a String which may be used to resolve the tenant principal
   * @return a new {@link CompoundPrincipal} equivalent to the existing
   *         principal, but with any existing tenant principal replaced with a
   *         new TenantPrincipal for the supplied tenant identifier, or
   *         {@code existing} unchanged if there are no tenant providers, no
   *         existing principal or no tenant identifier.
   */
  public static CompoundPrincipal tenant(final CompoundPrincipal existing, final String tenantIdentifier)
  {
    // Providers are looked up on every call rather than cached, so providers registered later are
    // still consulted.
    final Iterable<TenantsProvider> tenantProviders = ServiceLocator.acquireAll(TenantsProvider.class);
    // Any of these three conditions returns the input itself, which may be null, and no copy is
    // made.
    if (NullOrEmpty.nullOrEmpty(tenantProviders) || null == existing || NullOrEmpty.nullOrEmpty(tenantIdentifier))
    {
      return existing;
    }
    // Never null here: the helper falls back to a no-tenant principal when no provider answers.
    final TenantPrincipal tenant = tenant(existing, tenantIdentifier, tenantProviders);
    final CompoundPrincipal mutated = existing.replace(TenantPrincipal.class, tenant);
    return mutated;
  }

  /**
   * Replaces any {@link TenantPrincipal} in the supplied request with one for
   * the supplied tenantIdentifier
   * 
   * @param request
   *          the {@link RequestEntity} whose principal may contain any existing
   *          {@link TenantPrincipal} which will be replaced with the newly
   *          created {@link TenantPrincipal}.
   * @param tenantIdentifier
   *          a String which may be used to resolve the tenant principal
   * @return a {@link RequestEntity} equivalent to the supplied request, but
   *         with any existing tenant principal replaced with a new
   *         TenantPrincipal for the supplied tenant identifier.
   */
  public static RequestEntity tenant(final RequestEntity request, final String tenantIdentifier)
  {
    // This overload has no empty-provider or null checks. With no providers or a null identifier,
    // the request's tenant is still replaced, with a no-tenant principal.
    final Iterable<TenantsProvider> tenantProviders = ServiceLocator.acquireAll(TenantsProvider.class);
    return tenant(request, tenantIdentifier, tenantProviders);
  }

  // private utility method
  private static RequestEntity tenant(final RequestEntity request, final String tenantIdentifier, final Iterable<TenantsProvider> tenantProviders)
  {
    final CompoundPrincipal principal = request.principal();
    final TenantPrincipal tenant = tenant(principal, tenantIdentifier, tenantProviders);
    return Requests.replacePrincipal(request, tenant, TenantPrincipal.class);
  }

  // the first provider answering a tenant wins, otherwise no tenant
  static TenantPrincipal tenant(final CompoundPrincipal principal, final String tenantIdentifier, final Iterable<TenantsProvider> tenantProviders)
  {
    // A null identifier skips the providers entirely. An empty one still reaches them.
    if (tenantIdentifier == null)
    {
      return TenantPrincipal.noTenant();
    }
    TenantPrincipal tenant = null;
    // Provider order decides the outcome, and later providers are never asked once one answers.
    for (final TenantsProvider provider : tenantProviders)
    {
      tenant = provider.tenant(principal, tenantIdentifier);
      if (tenant != null)
      {
        break;
      }
    }
    if (tenant == null)
    {
      tenant = TenantPrincipal.noTenant();
    }
    return tenant;
  }
}
