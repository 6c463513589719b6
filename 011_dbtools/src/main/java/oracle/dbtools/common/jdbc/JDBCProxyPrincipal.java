package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * The database user a request's statements run as, through a proxy connection of the pool user.
 */
public final class JDBCProxyPrincipal implements Principal, Serializable {

	public JDBCProxyPrincipal(String schema) {
		this.schema = schema;
	}

	/**
	 * The proxy user named in a principal, or null.
	 */
	public static String jdbcProxyUser(Principal principal) {
		// A compound principal is searched for a JDBCProxyPrincipal part. Any other principal, or
		// null, gives null.
		JDBCProxyPrincipal proxy = principal instanceof JDBCProxyPrincipal ? (JDBCProxyPrincipal) principal
				: principal instanceof CompoundPrincipal
						? ((CompoundPrincipal) principal).principal(JDBCProxyPrincipal.class)
						: null;
		return proxy == null ? null : proxy.getName();
	}

	@Override
	public String getName() {
		return schema;
	}

	@Override
	public String toString() {
		return "JDBCProxyPrincipal [" + schema + "]";
	}

	private final String schema;

	private static final long serialVersionUID = 1L;
}
