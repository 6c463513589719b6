package oracle.dbtools.rt.tenants;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.NoTenantPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The tenant a request is made on behalf of: its name and numeric id, and how the ids of the
 * tenant's entities are written as text and read back.
 */
public abstract class TenantPrincipal implements Principal, Serializable {

	protected TenantPrincipal(final String name, final Number id) {
		this.name = name;
		this.id = id;
	}

	/** The text form of an entity identifier of this tenant. */
	public abstract String string(TenantIdentifier id);

	/** The entity identifier of this tenant that the text names. */
	public abstract TenantIdentifier valueOf(String text);

	@Override
	public String getName() {
		return name;
	}

	public Number id() {
		return id;
	}

	/** True when the schema is the tenant's own, the one it is named after (ignoring case). */
	public boolean canAccessSchema(final String schema) {
		// A null schema gives false. A null name throws NullPointerException.
		return name.equalsIgnoreCase(schema);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires the exact same class, so a subclass with the same name and id is not equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final TenantPrincipal other = (TenantPrincipal) obj;
		// Ids compare with Number.equals, so an Integer 1 and a Long 1 are different tenants.
		return Objects.equals(name, other.name) && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, id);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", id=" + id + "]";
	}

	/** True unless the tenant is the "no tenant" principal (or null). */
	public static boolean hasTenant(final TenantPrincipal tenant) {
		// Null is ruled out here, before the no-tenant check is made.
		return tenant != null && NoTenantPrincipal.hasTenant(tenant);
	}

	/** The id of the tenant, null for a null tenant. */
	public static Number id(final TenantPrincipal tenant) {
		return tenant == null ? null : tenant.id();
	}

	/** The principal that stands for "no tenant". */
	public static TenantPrincipal noTenant() {
		return NoTenantPrincipal.instance();
	}

	/**
	 * The tenant the principal is, or the one a compound principal holds; {@link #noTenant()} when
	 * there is none.
	 */
	public static TenantPrincipal tenant(final Principal principal) {
		// Never returns null. A principal of any other kind, or a compound one that holds no
		// tenant, yields noTenant().
		TenantPrincipal tenant = null;
		if (principal instanceof TenantPrincipal) {
			tenant = (TenantPrincipal) principal;
		} else if (principal instanceof CompoundPrincipal) {
			tenant = ((CompoundPrincipal) principal).principal(TenantPrincipal.class);
		}
		return tenant == null ? noTenant() : tenant;
	}

	private final String name;
	private final Number id;

	/**
	 * Changing this makes earlier serialized principals unreadable.
	 */
	private static final long serialVersionUID = 4236437049611311442L;
}
