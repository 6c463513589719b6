package oracle.dbtools.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * The claims of a token issued by the cloud console to sign in to a database: the subject, the
 * cloud user, the database and tenancy it was issued for, and the roles granted.
 */
public final class AutonomousDatabaseJWT {

	private final JsonObject token;

	private AutonomousDatabaseJWT(final JsonObject token) {
		this.token = token;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String sub() {
		return string("sub");
	}

	public String cloudUsername() {
		return string("cloud_username");
	}

	public String databaseName() {
		return string("database_name");
	}

	public String cloudDatabaseName() {
		return string("cloud_database_name");
	}

	public String tenantName() {
		return string("tenant_name");
	}

	/** The roles claim: an array of objects each with a name; empty when absent */
	public List<Role> roles() {
		final JsonValue value = token.get("roles");
		if (!(value instanceof JsonArray)) {
			return Collections.emptyList();
		}
		final List<Role> roles = new ArrayList<Role>();
		for (JsonValue role : (JsonArray) value) {
			// An object without a string "name" gives a Role whose name is null.
			if (role instanceof JsonObject) {
				roles.add(new Role(((JsonObject) role).getString("name", null)));
			} else if (role instanceof JsonString) {
				roles.add(new Role(((JsonString) role).getString()));
			}
		}
		return roles;
	}

	private String string(final String claim) {
		final JsonValue value = token.get(claim);
		// A missing claim, or one that is not a JSON string (a number, for instance), reads as
		// null.
		return value instanceof JsonString ? ((JsonString) value).getString() : null;
	}

	/** A role granted by the token */
	public static final class Role {
		public final String name;

		Role(final String name) {
			this.name = name;
		}
	}

	public static final class Builder {
		private JsonObject token;

		public Builder token(final JsonObject token) {
			this.token = token;
			return this;
		}

		public AutonomousDatabaseJWT build() {
			return new AutonomousDatabaseJWT(token);
		}
	}
}
