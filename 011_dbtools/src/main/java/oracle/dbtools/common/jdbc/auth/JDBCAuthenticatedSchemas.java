/*
 * Authenticates a user against a database schema for a given connection factory, keeping one
 * PoolAuthenticatedSchemas entry per pool identifier in a cache. The public authenticate first
 * reuses a JDBCAuthenticatedSchema already present in the request's service scope; otherwise it
 * collects a name and password through the callback handler. The package-level authenticate checks
 * the target's mode and schema, fetches or rebuilds the per-pool entry and delegates to it. That
 * entry connects with the caller's credentials, runs a JDBCSchemaChecker and builds a proxied or
 * direct schema. Failures return null and are logged by severity.
 */
package oracle.dbtools.common.jdbc.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The Class JDBCAuthenticatedSchemas.
 */
@Provides
public class JDBCAuthenticatedSchemas {

	/**
	 * Instantiates a new JDBC authenticated schemas.
	 *
	 * @param log                      the log
	 * @param principals               the principals
	 * @param administratorRoleName the administrator role name
	 */
	@Inject
	public JDBCAuthenticatedSchemas(Log log, RoleBasedPrincipals principals,
			@Optional @Named("jdbc.auth.admin.role") String administratorRoleName) {
		super();
		this.log = log;
		this.principals = principals;
		// No size or time limit is set, so entries stay until invalidated; authenticate replaces
		// an entry only when its pool reports itself invalid.
		this.poolAuthenticatedSchemas = CacheBuilder.newBuilder().build();
		// May be null, since the injection point is optional; it is passed on to each
		// JDBCSchemaChecker.
		this.administratorRoleName = administratorRoleName;
	}

	/**
	 * Authenticate.
	 *
	 * @param target  the target
	 * @param handler the handler
	 * @return the JDBC authenticated schema
	 */
	public JDBCAuthenticatedSchema authenticate(SchemaConnectionFactory target, CallbackHandler handler) {
		
		// reuse a schema already authenticated in the request's service scope
		JDBCAuthenticatedSchema existing = existing(handler);
		// Reuse skips the name and password callbacks entirely.
		if (existing != null) {
			return existing;
		}
		NameCallback n = new NameCallback("username");
		PasswordCallback p = new PasswordCallback("password", false);
		Callback[] callbacks = { n, p };
		try {
			handler.handle(callbacks);
			String name = n.getName();
			char[] pwd = p.getPassword();
			// A handler that leaves either value unset yields null, meaning not authenticated,
			// rather than an error.
			if (name == null || pwd == null) {
				return null;
			}
			return authenticate(target, name, new String(pwd));
		} catch (UnsupportedCallbackException | IOException e) {
			// Handler failures are rethrown unchecked instead of being reported as a failed login.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Protected, so a subclass can return a different checker.
	 */
	protected JDBCSchemaChecker schemaChecker(RoleBasedPrincipals principals, SchemaConnectionFactory schema,	String administratorRoleName) throws SQLException {
		return new JDBCSchemaChecker(principals, schema, administratorRoleName);
	}

	JDBCAuthenticatedSchema authenticate(SchemaConnectionFactory target, String user, String password) {
		if (canAuthenticateWith(target, user)) {
			try {
				DataSourceIdentifier poolIdentifier = target.id().poolIdentifier();
				// The loader runs only when no entry exists for this identifier.
				PoolAuthenticatedSchemas poolAuthenticated = poolAuthenticatedSchemas.get(poolIdentifier,
						new PoolAuthenticatedSchemasLoader(target));
				// An entry whose pool is no longer valid is dropped and rebuilt from the current
				// target.
				if (!poolAuthenticated.isValid()) {
					poolAuthenticatedSchemas.invalidate(poolIdentifier);
					poolAuthenticated = poolAuthenticatedSchemas.get(poolIdentifier, new PoolAuthenticatedSchemasLoader(target));
				}
				return poolAuthenticated.authenticate(user, password);
			} catch (ExecutionException e) {
				// ExecutionException wraps a loader failure; it is logged and treated as a failed
				// login.
				log.severe(e);
				return null;
			}
		}
		return null;
	}

	private JDBCAuthenticatedSchema existing(CallbackHandler handler) {
		HttpServletRequestCallback r = new HttpServletRequestCallback();
    	Callback[] callbacks = { r };
    	try {
			handler.handle(callbacks);
			HttpServletRequest request = r.getRequest();
			// Outside a servlet request, or without a Services scope attribute, there is nothing
			// to reuse.
			if (request == null) {
				return null;
			}
			Services scope = (Services)request.getAttribute(Services.SERVICES_ATTRIBUTE);
			if (scope == null) {
				return null;
			}
			// Takes the first JDBCAuthenticatedSchema the scope provides, or null if it has none.
			JDBCAuthenticatedSchema existing = Iterables.first(scope.acquireAll(TypeQualifier.provides(JDBCAuthenticatedSchema.class), true));
			return existing;
		} catch (UnsupportedCallbackException | IOException e) {
			return null;
		}
    	
	}	
	/**
	 * Gate applied before any connection is made. Example: schema SCOTT of type ORDS under
	 * ENABLED_SCHEMAS accepts user scott but rejects alice; a target with no schema accepts any
	 * user, but only in ANY_SCHEMA mode.
	 */
	private static boolean canAuthenticateWith(SchemaConnectionFactory target, String user) {
		if (target.canAuthenticate(user)) {
			JDBCAuthenticationMode authenticationMode = target.authenticationMode();
			String schema = target.id().schema();
			if (schema == null) {
				return JDBCAuthenticationMode.ANY_SCHEMA == authenticationMode;
			} else {
				SchemaType schemaType = target.id().schemaType();
				// Upper-casing both sides makes the schema-to-user match case-insensitive.
				return JDBCAuthenticationMode.DISABLED != authenticationMode && (SchemaType.ORDS == schemaType || SchemaType.ORDS_AND_APEX== schemaType) && schema.toUpperCase().equals(user.toUpperCase());
			}
		} else {
			return false;
		}
	}

	private class PoolAuthenticatedSchemas {

		PoolAuthenticatedSchemas(SchemaConnectionFactory pool) {
			super();
			this.pool = pool;
		}

		JDBCAuthenticatedSchema authenticate(String user, String password) {
			try {
				// Copies the pool factory with the caller's user and password, so the check
				// connects with the caller's own credentials.
				SchemaConnectionFactory schema = pool.modify().schema(user, password).build();
				JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(schema);
				if (authenticatedSchema == null) {
					return null;
				}
				// Re-checks the credentials against the built schema; a null principal means a
				// mismatch.
				RoleBasedPrincipal principal = authenticatedSchema.authenticate(user, password);
				if (principal != null) {
					return authenticatedSchema;
				}
				return null;
			} catch (Exception e) {
				if (e instanceof SQLException) {
					int error = ((SQLException)e).getErrorCode();
					// Code 1017 is logged at fine, 28000 and 18 at info via isUserError, and any
					// other SQL error or other exception at severe with the cause attached; every
					// case returns null.
					if (1017 == error) {
						log.fine(createMessage(user, e));
					} else if (isUserError(error)) {
						log.info(createMessage(user, e));
					} else {
						log.severe(createJDBCAuthenticatedSchemasException(user, e));
					}
				} else {
					log.severe(createJDBCAuthenticatedSchemasException(user, e));
				}
				return null;
			}
		}

		private boolean isUserError(int error) {
			if (28000 == error || 18 == error) {
				return true;
			}
			return false;
		}

		private String createMessage(String user, Exception cause) {
			return "Exception authenticating user:" + user + " . " + cause.getLocalizedMessage();
		}
		
		private JDBCAuthenticatedSchemasException createJDBCAuthenticatedSchemasException(String user, Exception cause) {
			return new JDBCAuthenticatedSchemasException(createMessage(user, cause), cause);
		}
		
		private class JDBCAuthenticatedSchemasException extends Exception {
			public JDBCAuthenticatedSchemasException(String message, Exception cause) {
				super(message, cause);
			}

			private static final long serialVersionUID = 3463314892071142823L;
		}

		private JDBCAuthenticatedSchema authenticatedSchema(SchemaConnectionFactory schema) throws SQLException {
			JDBCSchemaChecker checker = schemaChecker(principals, schema, administratorRoleName);
			JDBCSchemaChecker.SchemaStatus status = checker.check();
			// A prohibited user gets null before any builder is made.
			if (status.prohibitedUser) {
				return null;
			}
			RoleBasedPrincipal schemaPrincipal = status.principal;
			String password = schema.id().password();
			JDBCAuthenticatedSchema.Builder authenticatedSchema = JDBCAuthenticatedSchema.builder(schema, password);
			// ORDS-enabled schemas are accepted as proxied connections; other schemas are accepted
			// as direct connections only when the pool's mode is ANY_SCHEMA.
			if (status.ordsEnabled) {
				authenticatedSchema.proxyConnection(schemaPrincipal, password);
			} else {
				JDBCAuthenticationMode authenticationMode = pool.authenticationMode();
				if (JDBCAuthenticationMode.ANY_SCHEMA != authenticationMode) {
					return null;
				}
				authenticatedSchema.directConnection(schemaPrincipal, password);
			}
			return authenticatedSchema.build();
		}

		private boolean isValid() {
			return pool.isValid();

		}

		private final SchemaConnectionFactory pool;
	}

	/**
	 * Callable form required by Cache.get; it only constructs the entry.
	 */
	private class PoolAuthenticatedSchemasLoader implements Callable<PoolAuthenticatedSchemas> {

		private PoolAuthenticatedSchemasLoader(SchemaConnectionFactory target) {
			super();
			this.target = target;
		}

		@Override
		public PoolAuthenticatedSchemas call() throws Exception {
			return new PoolAuthenticatedSchemas(target);
		}

		private final SchemaConnectionFactory target;
	}

	private final String administratorRoleName;
	private final Log log;
	private final Cache<DataSourceIdentifier, PoolAuthenticatedSchemas> poolAuthenticatedSchemas;
	private final RoleBasedPrincipals principals;
}
