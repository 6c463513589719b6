/*
 * Authenticator that delegates to JDBCAuthenticatedSchemas using the injected schema connection
 * factory and turns the resulting schema's principal into a valid authentication result. When
 * there is no factory, or authentication yields no schema or no principal, it answers unknown
 * rather than invalid.
 */
package oracle.dbtools.common.jdbc.auth;

import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The Class JDBCSchemaAuthenticator.
 */
@Provides
public class JDBCSchemaAuthenticator extends AuthenticatorBase implements Authenticator {

	/**
	 * Instantiates a new JDBC schema authenticator.
	 *
	 * @param log the log
	 * @param jdbcAuthenticatedSchemas the JDBC authenticated schemas
	 * @param dataSourceTarget the data source target
	 */
	@Inject
	JDBCSchemaAuthenticator(Log log, JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas, @Optional SchemaConnectionFactory dataSourceTarget) {
		super();
		this.log = log;
		this.jdbcAuthenticatedSchemas = jdbcAuthenticatedSchemas;
		this.dataSourceTarget = dataSourceTarget;
	}

	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		AuthenticationResult result = AuthenticationResult.unknown();
		// The factory is optional for injection; when it is absent, every call returns unknown.
		if (dataSourceTarget != null) {
			JDBCAuthenticatedSchema autheticatedSchemas= jdbcAuthenticatedSchemas.authenticate(dataSourceTarget, callbackHandler);
			if (autheticatedSchemas != null) {
				RoleBasedPrincipal principal = autheticatedSchemas.principal();
				// A schema built without a connection method has a null principal and is also
				// reported as unknown.
				if (principal != null) {
					result =  AuthenticationResult.valid(principal);
				}
			}
		}
		return result;
	}

	private final Log log;
	private final JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas;
	private final SchemaConnectionFactory dataSourceTarget;
}
