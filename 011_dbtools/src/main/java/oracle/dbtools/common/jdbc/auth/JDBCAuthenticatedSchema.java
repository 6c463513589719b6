/*
 * Pairs a schema connection factory with the principal it was authenticated as and a password,
 * built only through the nested Builder. The Builder works on a modifiable copy of a factory.
 * directConnection sets the schema credentials from the principal's name, while proxyConnection
 * switches to the ORDS public user pool type and the ORDS schema type. build then freezes the
 * factory, and authenticate later re-checks a user and password against the stored values.
 */
package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * The Class JDBCAuthenticatedSchema.
 */
public class JDBCAuthenticatedSchema {

	/**
	 * Authenticate.
	 *
	 * @param user the user
	 * @param password the password
	 * @return the role based principal
	 */
	public RoleBasedPrincipal authenticate(String user, String password) {
		String expectedUser = target.id().schema();
		String expectedPassword = this.password;
		// The user name is compared ignoring case and the password exactly; on mismatch the caller
		// gets null instead of the principal.
		if (expectedUser.equalsIgnoreCase(user) && expectedPassword.equals(password)) {
			return principal();
		}
		return null;
	}

	/**
	 * Checks if is direct connection.
	 *
	 * @return true, if is direct connection
	 */
	public boolean isDirectConnection() {
		return !isProxiedConnection();
	}

	/**
	 * Checks if is proxied connection.
	 *
	 * @return true, if is proxied connection
	 */
	public boolean isProxiedConnection() {
		// Proxied means the target's schema type is ORDS, as set by Builder.proxyConnection; every
		// other schema type counts as direct.
		return SchemaType.ORDS == target().id().schemaType();
	}

	/**
	 * Principal.
	 *
	 * @return the role based principal
	 */
	public RoleBasedPrincipal principal() {
		return principal;
	}

	/**
	 * Target.
	 *
	 * @return the data source target
	 */
	public SchemaConnectionFactory target() {
		return target;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCAuthenticatedSchema [target=");
		builder.append(target);
		builder.append(", principal=");
		builder.append(principal);
		builder.append("]");
		return builder.toString();
	}

	static Builder builder(SchemaConnectionFactory schema, String password) {
		return new Builder(schema, password);
	}

	static class Builder {

		Builder(SchemaConnectionFactory schema, String password) {
			super();
			// Works on a modifiable copy, so the given factory is left unchanged.
			this.target = schema.modify();
			this.password = password;
		}

		JDBCAuthenticatedSchema build() {
			// If neither connection method was called, principal stays null and authenticate
			// returns null even when the credentials match.
			return new JDBCAuthenticatedSchema(target.build(), principal, password);
		}

		Builder directConnection(RoleBasedPrincipal principal, String password) {
			target.schema(principal.getName(), password);
			this.principal = principal;
			return this;
		}

		Builder proxyConnection(RoleBasedPrincipal principal, String password) {
			target.poolType(PoolType.ORDS_PUBLIC_USER);
			// The ORDS schema type set here is what isProxiedConnection later tests.
			target.schema(principal.getName()).schemaType(SchemaType.ORDS);
			this.principal = principal;
			return this;
		}

		private final String password;
		private RoleBasedPrincipal principal;
		private final SchemaConnectionFactory.Builder target;
	}

	private JDBCAuthenticatedSchema(SchemaConnectionFactory target, RoleBasedPrincipal principal, String password) {
		super();
		this.target = target;
		this.principal = principal;
		this.password = password;
	}

	private final String password;
	private final RoleBasedPrincipal principal;
	private final SchemaConnectionFactory target;
}
