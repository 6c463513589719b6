/*
 * Deprecated APEX session authenticator that runs its own JDBC statements instead of going through
 * ApexAuthentication. verify(CallbackHandler) acts only when the feature flag is on and every
 * optional dependency, plus the derived APEX listener connection factory, is present. It reads the
 * Apex-Session header and splits it into an application id and a session id. It then calls the
 * session-verify statement on the injected workspace connection to obtain a user, and queries that
 * user's roles over a separately pooled listener connection. Roles are filtered against the
 * identity domain before a valid result is built; any other outcome, including a SQL error, yields
 * unknown.
 */
package oracle.dbtools.rt.authentication.apex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * {@link Authenticator} for APEX sessions.
 * <p>
 * If APEX verification is enabled by means of correctly configured
 * connection to an APEX schema, that connection is used to verify the
 * APEX session, obtaining the user and his roles. 
 * Otherwise the result is unknown.
 */
@Provides
@Deprecated
public class LegacyApexSessionVerifier extends SessionAuthenticatorBase implements Authenticator {

    @Inject
    LegacyApexSessionVerifier(final Log log,
                              @Named(value = "resource.templates.enabled") boolean enabled,
                              @Optional @Named(value = "apex") Connection apexWorkspaceSchema,
                              @Optional @Named(value = "apex") SchemaIdentifier apexWorkspaceId,
                              @Optional @Named(value = "apex") SchemaConnectionFactory connectionFactory,
                              @Optional JDBCStatements stmts) {
        this.log = log;
        this.enabled = enabled;
        this.apexWorkspaceSchema = apexWorkspaceSchema;
        this.apexWorkspaceId = apexWorkspaceId;
        // The listener factory is derived after enabled has been assigned because
        // apexListenerSchema reads this.enabled; moving this line above that assignment would make
        // it see false and always store null.
        this.apexListenerFactory = apexListenerSchema(connectionFactory);
        this.stmts = stmts;
    }

    @Override
    public AuthenticationResult verify(final CallbackHandler callbackHandler) {
        // All five conditions must hold; if any of them fails, the callbacks are never used and
        // the method returns unknown.
        if (this.enabled && this.apexWorkspaceSchema != null
            && this.apexWorkspaceId != null && this.apexListenerFactory != null
            && this.stmts != null) {
            final HeaderCallback sessionHeader = new HeaderCallback(CustomHttpHeader.APEX_SESSION);
            final HttpServletRequestCallback requestCallback = new HttpServletRequestCallback();
            final IdentityDomainCallback domainCallback = new IdentityDomainCallback();
            super.callback(callbackHandler, new Callback[]{sessionHeader, requestCallback, domainCallback});
            final String explicit = sessionHeader.getValue();
            final HttpServletRequest request = requestCallback.getRequest();
            final IdentityDomain identityDomain = domainCallback.getIdentityDomain();
            final OWA.Headers headers = getHeaders(request);
            
            String[] segments = EMPTY;
            if(!NullOrEmpty.nullOrEmpty(explicit)){
            	segments = Text.commaDelimited(explicit); 
            	// A value without a second segment skips verification and ends unknown, and
            	// segments beyond the second are ignored.
            	if(!NullOrEmpty.nullOrEmpty(segments) && segments.length > 1){
            		final String applicationId = segments[0];
                    final String sessionId = segments[1];
                    try {
                    	final String user = verify(applicationId, sessionId, headers);
                    	String[] roles = EMPTY;
                    	// A null user skips the role lookup and ends unknown. The private verify
                    	// returns null for session "0", for an empty user, and for the "nobody"
                    	// marker.
                    	if (user != null) {
                    		roles = roles(identityDomain, user);
                            final AuthenticationResult apexUser
                                    = AuthenticationResult.valid(user).add(roles).identityDomain(identityDomain).build();
                            return apexUser;
                        }
                    } catch (final SQLException e) {
                        // Errors from either the verify call or the roles query are logged as
                        // warnings and yield unknown, unlike ApexSessionVerifier, which logs them
                        // at fine level.
                        this.log.warning(e);
                    }
            	} 
            }
        }
        return AuthenticationResult.unknown();
    }

    /**
     * Returns a copy of the given factory switched to the APEX_LISTENER pool type. It returns null
     * when no factory was injected, when the feature is disabled, or when the derived factory
     * reports itself invalid, and a null result disables verify entirely.
     */
    private SchemaConnectionFactory apexListenerSchema(final SchemaConnectionFactory connectionFactory) {
        if (connectionFactory == null || !this.enabled) {
            return null;
        }
        final SchemaConnectionFactory apexListenerFactory
                = connectionFactory.modify().poolType(PoolType.APEX_LISTENER).build();
        if (apexListenerFactory.isValid()) {
            return apexListenerFactory;
        }
        return null;
    }

    private OWA.Headers getHeaders(final HttpServletRequest request) {
        final OWAHeaders owaHeaders = new OWAHeaders(this.apexWorkspaceId.schema(), null);
        final OWA.Headers headers = owaHeaders.getHeaders(request);
        return headers;
    }
    
    private String[] roles(final IdentityDomain identityDomain,
                           final String user) throws SQLException {
        // Roles are fetched over a pooled listener connection that is opened and closed on every
        // call, whereas session verification uses the single injected workspace Connection.
        try (final Connection conn = this.apexListenerFactory.getConnection();) {
            try(final BindableCall stmt = this.stmts.call(conn, GET_ROLES_STMT);) {
                final Map<String,Object> parameters = new HashMap<String,Object>();
                parameters.put("tenant_id", this.apexWorkspaceId.id());
                // The user id is upper-cased for the lookup, reversing the lower-casing applied
                // after verification, so for example "scott" is queried as "SCOTT".
                parameters.put("user_id", user.toUpperCase());
                stmt.bind(parameters);
                final Map<String, Object> results = stmt.execute();

                // A null roles output falls through to the empty array, which produces a valid
                // user with no roles.
                final String result = (String) results.get(ROLES);
                if (result != null) {
                    final String[] roles = Text.commaDelimited(result);
                    final List<String> validated = new ArrayList<>(roles.length);
                    for (final String role : roles) {
                        // Blank entries and roles that the identity domain rejects are dropped;
                        // the entries that are kept are added as returned, without trimming.
                        if (!role.trim().isEmpty() && identityDomain.isValidRole(role)) {
                            validated.add(role);
                        }
                    }
                    return validated.toArray(new String[validated.size()]);
                }
            }
        }
        return EMPTY;
    }

    /**
     * Returns the lower-cased user name produced by the legacy verify statement. It returns null
     * when the session id is "0", when the user output is null or empty, or when it equals the
     * "nobody" marker.
     */
    private String verify(final String applicationId,
    					final String sessionId,
    					OWA.Headers hdrs) throws
            SQLException {
        if ("0".equals(sessionId)) {
            // session id "0" is never verified
            return null;
        }
        // The call runs on the injected workspace connection, which this method never closes;
        // try-with-resources closes only the call itself.
        try(final BindableCall stmt
                    = this.stmts.call(this.apexWorkspaceSchema, VERIFY_STMT);){
            final Map<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("session_id", sessionId);
            parameters.put("application_id", applicationId);
            // The header count and the parallel name and value arrays are bound by name, matching
            // the parameters declared in VERIFY_STMT.
            parameters.put("num_headers", hdrs.getSize());
            parameters.put("header_names", hdrs.getNames());
            parameters.put("header_values", hdrs.getValues());
            stmt.bind(parameters);
            final Map<String, Object> results = stmt.execute();
            final String user = (String) results.get(USER);
            if (!NullOrEmpty.nullOrEmpty(user) && !UNKNOWN.equals(user)) {
                return user.toLowerCase();
            }
        }
        return null;
    }


    private static final String[] EMPTY = new String[0];

    private final boolean enabled;

    private final SchemaConnectionFactory apexListenerFactory;

    private final SchemaIdentifier apexWorkspaceId;

    private final Connection apexWorkspaceSchema;

    private final Log log;

    private final JDBCStatements stmts;

    /**
     * Name of the roles OUT parameter, also used as the key when reading it back from the result
     * map.
     */
    private static final String ROLES = "roles";

    private static final String GET_ROLES
            = Text.load(LegacyApexSessionVerifier.class,
                        "apex_get_user_roles.sql");

    /**
     * Callable statement for the roles query, with user_id as its input and roles as a String OUT
     * parameter.
     */
    private static final Statement GET_ROLES_STMT
            = StatementBuilder.call().
                    append(GET_ROLES).
                    parameter("user_id", String.class).
                    parameter(ROLES, String.class, ParameterAccess.OUT).
                    build();


    /**
     * User name the verify statement may return; it is treated the same as no user at all.
     */
    private static final String UNKNOWN = "nobody";

    private static final String USER = "user";

    private static final String VERIFY_SESSION
            = Text.load(LegacyApexSessionVerifier.class,
                        "legacy_apex_session_verify.sql");

    /**
     * Callable statement for session verification. session_id and application_id are declared
     * without a type, and user is the String OUT parameter that verify reads back.
     */
    private static final Statement VERIFY_STMT
            = StatementBuilder.call().
                    append(VERIFY_SESSION).
                    parameter("num_headers", Integer.class).
                    parameter("header_names", String[].class).
                    parameter("header_values", String[].class).
                    parameter("session_id").
                    parameter("application_id").
                    parameter(USER, String.class, ParameterAccess.OUT).
                    build();
}
