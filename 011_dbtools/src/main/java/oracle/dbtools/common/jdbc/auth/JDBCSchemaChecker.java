package oracle.dbtools.common.jdbc.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;

/**
 * Checks a database user of a data source: whether it may sign in there, whether its schema is
 * REST enabled, and which roles its principal gets (the administrator role when the user holds
 * the database role named as the administrator role).
 */
public class JDBCSchemaChecker {

	/**
	 * What the check found.
	 */
	public static final class SchemaStatus {

		SchemaStatus(boolean prohibitedUser, boolean ordsEnabled, RoleBasedPrincipal principal) {
			this.prohibitedUser = prohibitedUser;
			this.ordsEnabled = ordsEnabled;
			this.principal = principal;
		}

		public final boolean ordsEnabled;

		public final RoleBasedPrincipal principal;

		public final boolean prohibitedUser;
	}

	public JDBCSchemaChecker(RoleBasedPrincipals principals, SchemaConnectionFactory schema,
			String administratorRoleName) {
		this.principals = principals;
		this.schema = schema;
		this.administratorRoleName = administratorRoleName;
	}

	/**
	 * Connects as the user and reads its REST enabled schema and its roles.
	 */
	public SchemaStatus check() throws SQLException {
		String user = schema.id().schema();
		// A user that may not sign in is reported as prohibited without connecting, with
		// ordsEnabled false and no principal.
		if (!schema.canAuthenticate(user)) {
			return new SchemaStatus(true, false, null);
		}
		boolean ordsEnabled;
		boolean administrator = false;
		// getConnection() uses the DEFAULT type of the factory whose identifier names the user.
		try (Connection conn = schema.getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(ORDS_SCHEMA); ResultSet rs = stmt.executeQuery()) {
				// Any row counts as enabled; its value is not read.
				ordsEnabled = rs.next();
			}
			// With no administrator role name, the user never gets SQL_ADMINISTRATOR.
			if (administratorRoleName != null) {
				try (PreparedStatement stmt = conn.prepareStatement(HAS_ROLE)) {
					// Compared upper-cased. session_roles lists only the roles enabled in this
					// session.
					stmt.setString(1, administratorRoleName.toUpperCase());
					try (ResultSet rs = stmt.executeQuery()) {
						administrator = rs.next();
					}
				}
			}
		}
		// Every user that gets this far is a DEVELOPER, named in upper case.
		RoleBasedPrincipals.Builder principal = principals.builder(user.toUpperCase()).add(BuiltInRoles.DEVELOPER);
		if (administrator) {
			principal.add(BuiltInRoles.SQL_ADMINISTRATOR);
		}
		return new SchemaStatus(false, ordsEnabled, principal.build());
	}

	private final String administratorRoleName;

	private final RoleBasedPrincipals principals;

	private final SchemaConnectionFactory schema;

	private static final String HAS_ROLE = "select role from session_roles where role = ?";

	private static final String ORDS_SCHEMA = "select parsing_schema from user_ords_schemas";
}
