/*
 * Immutable value naming a data source by pool, pool type and an optional service, container and
 * schema, with a text form that parse reads back. Changes go through a Builder seeded from an
 * existing identifier by modify, and builder(pool) starts one from a bare pool name. The
 * constructor fills in defaults (PLSQL pool type, UNKNOWN schema type), so those fields are never
 * null. Equality, hashing and the text form all ignore the password, which only travels with the
 * object.
 */
package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * Names a data source: a pool (by name and type), optionally narrowed to a database service, a
 * container, or a schema of that pool. The text form ({@link #toString()}, read back by
 * {@link #parse(String)}) is {@code pool|type[@service][#container][~schema[|schemaType]]}.
 */
public final class DataSourceIdentifier {

	/**
	 * The settable parts of an identifier.
	 */
	public interface Attributes {

		Attributes container(String container);

		Attributes pool(String pool);

		Attributes poolType(PoolType poolType);

		Attributes schema(String schema);

		Attributes schema(String schema, String password);

		Attributes schemaType(SchemaType schemaType);

		Attributes service(String service);
	}

	/**
	 * Collects the parts of an identifier.
	 */
	public static final class Builder implements Attributes {

		private Builder(DataSourceIdentifier from) {
			pool = from.pool;
			poolType = from.poolType;
			service = from.service;
			container = from.container;
			schema = from.schema;
			password = from.password;
			schemaType = from.schemaType;
			// The starting identifier is kept so that isModified can compare against it.
			this.from = from;
		}

		public DataSourceIdentifier build() {
			return new DataSourceIdentifier(pool, poolType, service, container, schema, password, schemaType);
		}

		@Override
		public Builder container(String container) {
			this.container = container;
			return this;
		}

		/**
		 * Whether any part differs from the identifier this builder started from.
		 */
		public boolean isModified() {
			// Because equals ignores the password, a change of password alone is caught only by
			// the second test.
			return !build().equals(from) || !Objects.equals(password, from.password);
		}

		@Override
		public Builder pool(String pool) {
			this.pool = pool;
			return this;
		}

		@Override
		public Builder poolType(PoolType poolType) {
			this.poolType = poolType;
			return this;
		}

		@Override
		public Builder schema(String schema) {
			this.schema = schema;
			return this;
		}

		@Override
		public Builder schema(String schema, String password) {
			this.schema = schema;
			this.password = password;
			return this;
		}

		@Override
		public Builder schemaType(SchemaType schemaType) {
			this.schemaType = schemaType;
			return this;
		}

		/**
		 * A blank service names no service: the whole pool.
		 */
		@Override
		public Builder service(String service) {
			// For example, service("  ") and service(null) both store null, so the builder yields
			// the pool-wide identifier.
			this.service = service == null || service.trim().isEmpty() ? null : service;
			return this;
		}

		private String container;
		private final DataSourceIdentifier from;
		private String password;
		private String pool;
		private PoolType poolType;
		private String schema;
		private SchemaType schemaType;
		private String service;
	}

	private DataSourceIdentifier(String pool, PoolType poolType, String service, String container, String schema,
			String password, SchemaType schemaType) {
		this.pool = pool;
		// Null pool and schema types become PLSQL and UNKNOWN, so toString and equals can use them
		// without null checks.
		this.poolType = poolType == null ? PoolType.PLSQL : poolType;
		this.service = service;
		this.container = container;
		this.schema = schema;
		this.password = password;
		this.schemaType = schemaType == null ? SchemaType.UNKNOWN : schemaType;
	}

	/**
	 * An identifier of the pool named, of type {@link PoolType#PLSQL} until changed.
	 */
	public static Builder builder(String pool) {
		return new DataSourceIdentifier(pool, null, null, null, null, null, null).modify();
	}

	/**
	 * Reads the text form made by {@link #toString()}.
	 */
	public static DataSourceIdentifier parse(String text) {
		// Parts are cut off in the order schema, container, service, pool type. The schema is
		// split at the first '~' and its type at the first '|' after it; the pool type is split at
		// the last '|' of what remains. Example: "hr|PLSQL@sales#pdb1~scott" gives schema scott,
		// container pdb1, service sales, pool type PLSQL and pool hr.
		String rest = text;
		String schemaType = null;
		String schema = null;
		int at = rest.indexOf('~');
		if (at >= 0) {
			schema = rest.substring(at + 1);
			rest = rest.substring(0, at);
			int bar = schema.indexOf('|');
			if (bar >= 0) {
				schemaType = schema.substring(bar + 1);
				schema = schema.substring(0, bar);
			}
		}
		String container = null;
		at = rest.indexOf('#');
		if (at >= 0) {
			container = rest.substring(at + 1);
			rest = rest.substring(0, at);
		}
		String service = null;
		at = rest.indexOf('@');
		if (at >= 0) {
			service = rest.substring(at + 1);
			rest = rest.substring(0, at);
		}
		PoolType poolType = null;
		at = rest.lastIndexOf('|');
		if (at >= 0) {
			// An unknown pool type name makes valueOf throw IllegalArgumentException. Text with no
			// '|' leaves the pool type null, which the constructor turns into PLSQL.
			poolType = PoolType.valueOf(rest.substring(at + 1));
			rest = rest.substring(0, at);
		}
		// The text form carries no password, so a parsed identifier always has none.
		return new DataSourceIdentifier(rest, poolType, service, container, schema, null,
				schemaType == null ? null : SchemaType.valueOf(schemaType));
	}

	public String container() {
		return container;
	}

	public Builder modify() {
		return new Builder(this);
	}

	/**
	 * The password given with the schema, if any; not part of the identity.
	 */
	public String password() {
		return password;
	}

	public String pool() {
		return pool;
	}

	/**
	 * The identifier of the whole pool: this one without service, container and schema.
	 */
	public DataSourceIdentifier poolIdentifier() {
		// The pool type is kept, but the schema type resets to UNKNOWN.
		return new DataSourceIdentifier(pool, poolType, null, null, null, null, null);
	}

	public PoolType poolType() {
		return poolType;
	}

	public String schema() {
		return schema;
	}

	public SchemaType schemaType() {
		return schemaType;
	}

	public String service() {
		return service;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataSourceIdentifier)) {
			return false;
		}
		DataSourceIdentifier other = (DataSourceIdentifier) obj;
		// The password is left out, so identifiers that differ only by password are equal and hash
		// alike.
		return Objects.equals(pool, other.pool) && poolType == other.poolType && Objects.equals(service, other.service)
				&& Objects.equals(container, other.container) && Objects.equals(schema, other.schema)
				&& schemaType == other.schemaType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(pool, poolType, service, container, schema, schemaType);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(pool).append('|').append(poolType.name());
		if (service != null) {
			b.append('@').append(service);
		}
		if (container != null) {
			b.append('#').append(container);
		}
		if (schema != null) {
			b.append('~').append(schema);
			// An UNKNOWN schema type is left out of the text. parse reads its absence back as
			// null, which the constructor turns into UNKNOWN again, so the text round-trips.
			if (schemaType != SchemaType.UNKNOWN) {
				b.append('|').append(schemaType.name());
			}
		}
		return b.toString();
	}

	private final String container;

	private final String password;

	private final String pool;

	private final PoolType poolType;

	private final String schema;

	private final SchemaType schemaType;

	private final String service;
}
