/*
 * Stores and reads OAuth client registrations, approvals, pending approvals and user sessions
 * through the OAUTH PL/SQL package and the user_ords_* views, all over one injected JDBC
 * connection. Client lookups copy one row into an OAuthClient, reject incomplete rows, load the
 * client's privileges as scopes with setClientScopes, and then check whether a required redirect
 * URI is missing. Approval lookups pass each positive id to removeInvalidApproval, which throws
 * invalid_grant once the stored privileges are no longer valid. The grant path
 * setBearerTokenAndRedirect picks the token kind, stores a session with createUserSession, then
 * hands control back to the client by throwing a RedirectException. Several write methods commit
 * explicitly on the shared connection, and database failures become OAuth server errors or mapped
 * HTTP errors.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The default implementation of OAuthProvider.
 */
@Provides
public class OAuthProviderImpl implements OAuthProvider {

    /**
     * Supplies the token set for a grant: setBearerTokenAndRedirect asks it for an
     * access-token-only set or an authorization-code set, depending on the client's response type.
     */
    private final AccessTokensFactory accessTokensFactory;

    /** The connection to the user database. */
    private final Connection conn;
    /** The provider logger. */
    private final Log LOG;

    /**
     * Turns a principal and its roles into the string stored as session state in
     * createUserSession, and turns that string back into a principal in accessGranted, so both
     * directions must stay in step.
     */
    private final RoleBasedPrincipals principals;

    /**
     * Builds each Scope from a privilege row in setClientScopes; the local set there has the same
     * name, so the code reaches this field as this.scopes.
     */
    private final Scopes scopes;

    /** Constructs a default provider. */
    @Inject
    public OAuthProviderImpl(@Named("ords") Connection conn, Log log, RoleBasedPrincipals principals,
            Scopes scopes, AccessTokensFactory accessTokensFactory) {
        super();
        // Every method below runs its statements on this one connection, and the write paths
        // commit on it themselves instead of relying on a caller.
        this.conn = conn;
        this.LOG = log;
        this.principals = principals;
        this.scopes = scopes;
        this.accessTokensFactory = accessTokensFactory;
    }

    /**
     * An enumeration of the possible types of approvals.
     */
    public static enum ApprovalType {
        /** A pending approval */
        PENDING,
        /** A regular approval */
        REGULAR
    }

    /**
     * An enumeration of the possible authorization flows.
     */
    public static enum AuthFlow {
        /** An authorization code flow */
        AUTH_CODE,
        /** A client credentials flow */
        CLIENT_CRED,
        /** An exchange flow */
        EXCHANGE,
        /** An implicit grant flow */
        IMPLICIT,
        /** A resource owner Password credentials flow */
        PASSWORD
    };

    /**
     * An enumeration of the possible response types.
     */
    public static enum ResponseType {
        /** A code response type */
        CODE,
        /** A token response type */
        TOKEN,
        /** An unknown response type */
        UNKNOWN
    }

    /**
     * An enumeration of the possible States.
     */
    public static enum Status {
        /** An approved Status */
        APPROVED,
        /** A denied Status */
        DENIED,
        /** A pending Status */
        PENDING
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#accessGranted(java.lang.String)
     */
    @Override
    public RoleBasedPrincipal accessGranted(String bearerToken) throws ServletResponseException {
        // Stays null when no token is given, so the method skips the lookup and reaches the final
        // return null.
        String sessionState = null;
        try {
            // our internal tokens require valid sessions
            if (bearerToken != null) {
                // Runs before the state is read: if the database reports that the token's approval
                // is no longer valid, invalidClient is thrown and no principal is built from the
                // token.
                validateApprovalFromBearer(bearerToken);
                // The function returns the session state as a CLOB, the role string that
                // createUserSession stored from principals.toString for this token's session.
                try (CallableStatement call = conn.prepareCall("begin ? := OAUTH.STATE_FROM_BEARER(p_bearer_token => ?); end;");) {
                    call.registerOutParameter(1, Types.CLOB);
                    call.setString(2, bearerToken);
                    call.execute();
                    Clob clob = call.getClob(1);
                    // A null CLOB leaves sessionState null, and the empty check below then turns
                    // that into a null result rather than an error.
                    if (clob != null) {
                        try (Reader stream = new ClobReader(clob);) {
                            sessionState = StreamCopy.string(stream);
                        }
                    }
                    if (NullOrEmpty.nullOrEmpty(sessionState)) {
                        return null;
                    }
                    // Rebuilds the principal with its roles from the stored string, so the caller
                    // gets the same roles that were granted when the session was created.
                    return principals.fromString(sessionState);
                }
            }
        } catch (SQLException exc) {
            // SQL failures from either call and IO failures while copying the CLOB are both
            // reported as an OAuth server error.
            throw OAuthException.serverError(exc);
        } catch (IOException exc) {
            throw OAuthException.serverError(exc);
        }
        /* not user managed token */
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#checkForExistingApproval(java.lang.String,
     *      oracle.dbtools.oauth.OAuthClient)
     */
    @Override
    public OAuthApproval checkForExistingApproval(String user, OAuthClient dbClient) throws ServletResponseException {
        Status approvalStatus = null;
        BigDecimal approvalId = null;
        // Matches by user name and the client's database id; only the first row returned is
        // examined.
        try (PreparedStatement stmt = conn.prepareStatement("select * from user_ords_approvals where user_name = ? and client_id = ?");) {
            stmt.setString(1, user);
            stmt.setBigDecimal(2, dbClient.dbId);
            try (ResultSet rs = stmt.executeQuery();) {
                boolean hasNext = rs.next();
                // With no row, both status and id stay null, so the returned approval carries a
                // null status and null id rather than being null itself.
                if (hasNext) {
                    String rawStatus = rs.getString("status");
                    approvalId = rs.getBigDecimal("approval_id");
                    if (approvalId != null) {
                        // A positive id is checked for still-valid privileges;
                        // removeInvalidApproval throws invalid_grant when they are not, which ends
                        // this lookup with an error instead of returning the approval.
                        if (approvalId.compareTo(BigDecimal.ZERO) > 0) {
                            removeInvalidApproval(approvalId, ApprovalType.REGULAR);
                        }
                    }
                    // Status text is matched exactly and case-sensitively against the enum names;
                    // any other value, such as lower-case "approved", leaves the status null.
                    if (Status.APPROVED.name().equals(rawStatus)) {
                        approvalStatus = Status.APPROVED;
                    } else if (Status.DENIED.name().equals(rawStatus)) {
                        approvalStatus = Status.DENIED;
                    } else if (Status.PENDING.name().equals(rawStatus)) {
                        approvalStatus = Status.PENDING;
                    }
                }
            }
        } catch (SQLException exc) {
            // Errors here go through the JDBC error mapper, while most other methods in this class
            // wrap SQL errors as OAuth server errors.
            throw JDBCServletResponseExceptions.handle(exc);
        }
        return new OAuthApproval(approvalStatus, approvalId, user, dbClient.dbId);
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#checkForExistingPendingApproval(java.lang.String, java.lang.String)
     */
    @Override
    public BigDecimal checkForExistingPendingApproval(String state, String user) throws ServletResponseException {
        BigDecimal pendingId = null;
        try {
            // A pending approval is found by the client's state value together with the user who
            // created it.
            try (PreparedStatement stmt = conn.prepareStatement("select * from user_ords_pending_approvals where state = ? and pending_created_by = ?");) {
                stmt.setString(1, state);
                stmt.setString(2, user);
                try (ResultSet rs = stmt.executeQuery();) {
                    boolean hasNext = rs.next();
                    if (hasNext) {
                        pendingId = rs.getBigDecimal("pending_id");
                        /*our ids are >= 1*/
                        if (pendingId.compareTo(BigDecimal.ONE) < 0) {
                            pendingId = null;
                        }
                        if (pendingId != null) {
                            // Throws invalid_grant if the pending approval's privileges are no
                            // longer valid, so a stale pending request is never handed back.
                            removeInvalidApproval(pendingId, ApprovalType.PENDING);
                        }
                    }
                }
            }
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
        return pendingId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#createApproval(java.lang.String, java.lang.String,
     *      oracle.dbtools.oauth.OAuthClient, oracle.dbtools.oauth.OAuthProviderImpl.Status)
     */
    @Override
    public OAuthApproval createApproval(String state, String user, OAuthClient client, Status status) throws ServletResponseException {
        // -1 marks a value that was never created; only a pending id above zero is attached to the
        // result at the end.
        BigDecimal approvalId = BigDecimal.valueOf(-1);
        BigDecimal pendingId = BigDecimal.valueOf(-1);
        try {
            // Bound by position: index 1 is the returned approval id, then the user, the status
            // name and the client's database id at 2, 3 and 4.
            try (CallableStatement approvalCall = conn.prepareCall("begin ? := OAUTH.CREATE_APPROVAL(:tenant, :status, :client_db_id); end;");) {
                approvalCall.registerOutParameter(1, Types.NUMERIC);
                approvalCall.setString(2, user);
                approvalCall.setString(3, status.name());
                approvalCall.setBigDecimal(4, client.dbId);
                approvalCall.execute();
                approvalId = approvalCall.getBigDecimal(1);

                // A null state means no pending approval is wanted, so pendingId stays -1 and none
                // is attached to the result.
                if (state != null) {
                    /* a pending approval is needed */
                    pendingId = createPendingApproval(state, user, approvalId);
                }
                int paramCount;
                // Builds one anonymous PL/SQL block with one privilege call per scope, so every
                // privilege of the approval is written in a single execute.
                StringBuilder statement = new StringBuilder("");
                if (!client.scopes.isEmpty()) {
                    statement.append("begin \n");
                    // Example: a client with two scopes produces begin, two
                    // CREATE_APPROVAL_PRIVILEGE calls and end, with six placeholders in all.
                    for (int i = 0; i < client.scopes.size(); i++) {
                        statement.append(
                                "OAUTH.CREATE_APPROVAL_PRIVILEGE(p_editing_user => ?, p_approval_id => ?, p_privilege_id => ?); \n");
                    }
                    statement.append("end; \n");
                    try (CallableStatement scopesCall = conn.prepareCall(statement.toString());) {
                        // Placeholders are numbered across the whole block, three per scope in the
                        // set's iteration order: the first scope binds 1 to 3 and the second 4 to
                        // 6, matching the block built above.
                        paramCount = 1;
                        for (Scope scope : client.scopes) {
                            scopesCall.setString(paramCount++, user);
                            scopesCall.setBigDecimal(paramCount++, approvalId);
                            scopesCall.setBigDecimal(paramCount++, scope.id());
                        }
                        scopesCall.execute();
                        // The commit is issued only after every privilege call in the block has
                        // run without error.
                        conn.commit();
                    }
                }
            }
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
        OAuthApproval approval = new OAuthApproval(status, approvalId, user, client.dbId);
        // Example: if createPendingApproval returned 42, the approval carries pending id 42; the
        // -1 from a null state or from an existing pending approval attaches nothing.
        if (pendingId.compareTo(BigDecimal.ZERO) > 0) {
            approval.setPendingId(pendingId);
        }
        return approval;
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#createPendingApproval(java.lang.String, java.lang.String,
     *      java.math.BigDecimal)
     */
    @Override
    public BigDecimal createPendingApproval(String state, String user, BigDecimal approvalId) throws ServletResponseException {
        BigDecimal pendingId = BigDecimal.valueOf(-1);
        String clientState = state;
        // With a null state no database call is made and -1 is returned.
        if (clientState != null) {
            try (CallableStatement call = conn.prepareCall("begin ? := OAUTH.CREATE_PENDING_APPROVAL(p_state => ?, p_editing_user => ?, p_approval_id => ?); end;");) {
                call.registerOutParameter(1, Types.NUMERIC);
                call.setString(2, clientState);
                call.setString(3, user);
                call.setBigDecimal(4, approvalId);
                call.execute();
                pendingId = call.getBigDecimal(1);
            } catch (SQLException exc) {
                // An integrity violation is taken as a duplicate for this state and answered with
                // -1 rather than an error; every other SQL error becomes a server error.
                if (exc instanceof SQLIntegrityConstraintViolationException) {
                    /* a pending approval already exists for this state */
                    return pendingId;
                }
                throw OAuthException.serverError(exc);
            }
        }
        return pendingId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#createUserSession(oracle.dbtools.oauth.OAuthApproval,
     *      oracle.dbtools.oauth.OAuthProvider.AccessTokens, oracle.dbtools.auth.RoleBasedPrincipal)
     */
    @Override
    public BigDecimal createUserSession(OAuthApproval ar, AccessTokens accessTokens, RoleBasedPrincipal principal) throws ServletResponseException {
        BigDecimal sessionId = BigDecimal.valueOf(-1);
        // Serialises the principal and its roles; the text is stored as the session's state and
        // read back by accessGranted and sessionAndApprovalByToken.
        String roles = principals.toString(principal);
        // Eleven inputs follow the returned session id; the positions set below must keep the
        // order of this named parameter list.
        try (CallableStatement call = conn.prepareCall("begin ? := OAUTH.CREATE_SESSION(p_editing_user => ?, p_bearer_token => ?, p_state => ?, p_approval_id => ?, p_refresh_token => ?, p_token_duration => ?, p_refresh_duration => ?, p_first_party_token => ?, p_first_party_duration => ?, p_auth_code_token => ?, p_auth_code_duration => ?); end;");) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, ar.getUsername());
            call.setString(3, accessTokens.accessToken());
            // The role string is sent as a CLOB through a Reader, matching the CLOB that the state
            // lookups read back.
            call.setClob(4, Readers.reader(roles));
            call.setBigDecimal(5, ar.getId());
            call.setString(6, accessTokens.refreshToken());
            // All durations are passed in seconds exactly as the AccessTokens set reports them; no
            // conversion happens here.
            call.setLong(7, accessTokens.accessDurationInSeconds());
            call.setLong(8, accessTokens.refreshDurationInSeconds());
            call.setString(9, accessTokens.firstPartyToken());
            call.setLong(10, accessTokens.firstPartyDurationInSeconds());
            call.setString(11, accessTokens.authCodeToken());
            call.setLong(12, accessTokens.authCodeDurationInSeconds());
            call.execute();
            sessionId = call.getBigDecimal(1);
            // Commits before returning so the new session and its tokens are stored once the
            // redirect carrying them is sent.
            conn.commit();
            return sessionId;
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#deleteUserSession(java.math.BigDecimal)
     */
    @Override
    public void deleteUserSession(BigDecimal sessionId) throws ServletResponseException {
        try (CallableStatement call = conn.prepareCall("begin OAUTH.DELETE_SESSION(p_session_id => :session_id); end;");) {
            // Bound by the :session_id marker name rather than by position.
            call.setBigDecimal("session_id", sessionId);
            call.execute();
            conn.commit();
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#getClientFromIdentifier(java.lang.String,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest req) throws ServletResponseException {
        try {
            OAuthClient client = null;
            // Looks up by the public client identifier; the id column read below is the numeric
            // database key stored in dbId.
            try (PreparedStatement stmt = conn.prepareStatement("select * from user_ords_clients where client_id = ?");) {
                stmt.setString(1, clientIdentifier);
                try (ResultSet rs = stmt.executeQuery();) {
                    /* if there is no pass, there is no way this is a valid client */
                    rs.next();
                    String clientName = rs.getString("name");
                    String redirectURI = rs.getString("redirect_uri");
                    String dbResponseType = rs.getString("response_type");
                    String authFlow = rs.getString("auth_flow");
                    BigDecimal clientDBId = rs.getBigDecimal("id");
                    String secret = rs.getString("client_secret");
                    // Values are copied into locals first because the result set and statement are
                    // closed here, before setClientScopes prepares its own statement on the same
                    // connection.
                    Closeables.close(rs, stmt);

                    // && binds tighter than ||, so the row is rejected when the name is empty,
                    // when a flow other than CLIENT_CRED has no redirect URI, when the response
                    // type is empty, or when the id is not positive. Example: a CLIENT_CRED client
                    // with no redirect URI passes.
                    if (NullOrEmpty.nullOrEmpty(clientName)
                            || !AuthFlow.CLIENT_CRED.name().equalsIgnoreCase(authFlow)
                                    && NullOrEmpty.nullOrEmpty(redirectURI)
                            || NullOrEmpty.nullOrEmpty(dbResponseType) || clientDBId.compareTo(BigDecimal.ZERO) <= 0) {
                        // Do nothing
                    } else {
                        client = new OAuthClient();
                        client.name = clientName;
                        client.redirectUri = redirectURI;
                        client.dbId = clientDBId;
                        client.clientId = clientIdentifier;
                        client.secret = secret;
                        // Flow names are matched exactly here, while the check above ignores case;
                        // a value that matches none leaves authFlow null, and validateRedirect
                        // then returns false.
                        if (AuthFlow.CLIENT_CRED.name().equals(authFlow)) {
                            client.authFlow = AuthFlow.CLIENT_CRED;
                        } else if (AuthFlow.AUTH_CODE.name().equals(authFlow)) {
                            client.authFlow = AuthFlow.AUTH_CODE;
                        } else if (AuthFlow.PASSWORD.name().equals(authFlow)) {
                            client.authFlow = AuthFlow.PASSWORD;
                        } else if (AuthFlow.EXCHANGE.name().equals(authFlow)) {
                            client.authFlow = AuthFlow.EXCHANGE;
                        } else if (AuthFlow.IMPLICIT.name().equals(authFlow)) {
                            client.authFlow = AuthFlow.IMPLICIT;
                        }
                        // A response type other than TOKEN or CODE rejects the client with
                        // invalid_request on client_id, even after the row passed the checks
                        // above.
                        if (ResponseType.TOKEN.name().equals(dbResponseType)) {
                            client.responseType = ResponseType.TOKEN;
                        } else if (ResponseType.CODE.name().equals(dbResponseType)) {
                            client.responseType = ResponseType.CODE;
                        } else {
                            client.responseType = ResponseType.UNKNOWN;
                            LOG.fine("Response Type unsupported");
                            throw OAuthException.invalidRequest("client_id");
                        }
                        // Loads the client's privileges into client.scopes; a privilege without a
                        // name or a duplicate scope fails the whole lookup with invalid_grant.
                        setClientScopes(client);
                    }
                }
            }
            // A null client here means the row failed the completeness check above.
            if (client == null) {
                LOG.fine("Empty client name, redirect URI, response type or authflow is not client credentials");
                throw OAuthException.invalidRequest("client_id");
            }
            // validateRedirect returns true when a client that needs a redirect URI has none, so
            // true here is the failure case and gives access_denied.
            if (validateRedirect(client)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Client lacks a redirect URI");
                }
                throw OAuthException.accessDenied();
            }
            return client;
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#getClientFromPending(java.math.BigDecimal, java.lang.String)
     */
    @Override
    public OAuthClient getClientFromPending(BigDecimal pendingId, String remoteUser) throws ServletResponseException {
        BigDecimal id = pendingId;
        OAuthClient client = null;
        try {
            // Only rows whose approval_user equals the remote user are found, so the pending id
            // alone is not enough to load a client.
            try (PreparedStatement stmt = conn.prepareStatement("select * from user_ords_pending_approvals where pending_id = ? and approval_user = ?");) {
                stmt.setBigDecimal(1, id);
                stmt.setString(2, remoteUser);
                try (ResultSet rs = stmt.executeQuery();) {
                    // As in getClientFromIdentifier, the result of next() is not checked, so a
                    // missing row makes the column reads throw and gives a server error.
                    rs.next();
                    String clientName = rs.getString("client_name");
                    String redirectURI = rs.getString("redirect_uri");
                    String dbResponseType = rs.getString("response_type");
                    // Read into dbId; other lookups take the same key from the id column of the
                    // clients view.
                    BigDecimal clientDBId = rs.getBigDecimal("client_id");
                    Closeables.close(rs, stmt);
                    // Unlike getClientFromIdentifier, a redirect URI is required here for every
                    // client, because no flow is read from this row.
                    if (NullOrEmpty.nullOrEmpty(clientName) || NullOrEmpty.nullOrEmpty(redirectURI)
                            || NullOrEmpty.nullOrEmpty(dbResponseType)
                            || clientDBId.compareTo(BigDecimal.ZERO) <= 0) {
                        // Do nothing
                    } else {
                        // Only name, redirect URI, dbId, response type and scopes are set;
                        // authFlow stays unset, so validateRedirect below returns false for this
                        // client.
                        client = new OAuthClient();
                        client.name = clientName;
                        client.redirectUri = redirectURI;
                        client.dbId = clientDBId;
                        if (ResponseType.TOKEN.name().equals(dbResponseType)) {
                            client.responseType = ResponseType.TOKEN;
                        } else if (ResponseType.CODE.name().equals(dbResponseType)) {
                            client.responseType = ResponseType.CODE;
                        } else {
                            client.responseType = ResponseType.UNKNOWN;
                            LOG.fine("Response Type unsupported for client related to approval pending id: "
                                    + pendingId);
                            throw OAuthException.invalidRequest("pending_id");
                        }
                        setClientScopes(client);
                    }
                }
            }

            if (client == null) {
                LOG.fine("client name, redirect uri or response type are empty for related approval pedning id: "
                        + pendingId);
                throw OAuthException.invalidRequest("pending_id");
            }

            if (validateRedirect(client)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Client lacks a redirect URI");
                }
                throw OAuthException.accessDenied();
            }
            return client;
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#revokeToken(oracle.dbtools.oauth.OAuthTokenResetEndpoint.TokenRequest,
     *      java.lang.String, oracle.dbtools.oauth.OAuthTokenResetEndpoint.TokenHint,
     *      oracle.dbtools.oauth.OAuthTokenResetEndpoint.RevokePolicy)
     */
    @Override
    public void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate,
            OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy) throws OAuthException {
        // The client's identifier and secret are passed to the revoke function together with the
        // token, the hint name and the policy.
        OAuthClient client = tokenRequest.client;
        String clientId = client.clientId;
        String clientSecret = client.secret;
        String statement = "begin ? := OAUTH.REVOKE_TOKEN(?, ?, ?, ?, ?); end;";
        try (CallableStatement call = conn.prepareCall(statement);) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, clientId);
            call.setString(3, clientSecret);
            call.setString(4, tokenToInvalidate);
            call.setString(5, tokenHint.name());
            call.setString(6, revokePolicy.toString());
            call.execute();
            String rawBool = call.getString(1);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("REVOKE RESULT: " + rawBool);
            }
            // parseBoolean yields true only for "true" in any letter case; null or any other text
            // counts as not revoked, which is only logged and not reported to the caller.
            Boolean revoked = Boolean.parseBoolean(rawBool);
            if (!revoked) {
                LOG.fine("The token was not revoked");
            }
        } catch (SQLException exc) {
            // Every database failure here is reported as unauthorized_client rather than as a
            // server error.
            throw OAuthException.unauthorizedClient();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#sessionAndApprovalByToken(java.lang.String,
     *      oracle.dbtools.oauth.OAuthProvider.AccessTokens.TokenType)
     */
    @Override
    public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType type) throws ServletResponseException {
        BigDecimal approvalId = null;
        BigDecimal sessionId = null;
        Pair<Session, OAuthApproval> sessionAndApproval = null;
        String user;
        BigDecimal clientId;
        Status approvalStatus = null;
        String sessionState = null;
        // The token and its type name are handed to the database to find the approval that owns
        // the token.
        try (CallableStatement approvalCall = conn.prepareCall("begin ? := OAUTH.APPROVAL_BY_TOKEN(p_token => ?, p_token_type => ?); end;");) {
            approvalCall.registerOutParameter(1, Types.NUMERIC);
            approvalCall.setString(2, token);
            approvalCall.setString(3, type.name());
            approvalCall.execute();
            approvalId = approvalCall.getBigDecimal(1);
            // A null id or one below 1 means no approval for this token, answered with
            // access_denied before any session lookup.
            if (approvalId == null || approvalId.compareTo(BigDecimal.valueOf(1)) < 0) {
                throw OAuthException.accessDenied();
            }
            if (approvalId != null) {
                // Throws invalid_grant if the approval's privileges are no longer valid, so no
                // session is returned for a stale approval.
                if (approvalId.compareTo(BigDecimal.valueOf(0)) > 0) {
                    /* an approval already exists */
                    removeInvalidApproval(approvalId, ApprovalType.REGULAR);
                }
            }
            try (CallableStatement sessionCall = conn.prepareCall("begin ? := OAUTH.SESSION_BY_TOKEN(p_token => ?, p_token_type => ?); end;");) {
                sessionCall.registerOutParameter(1, Types.NUMERIC);
                sessionCall.setString(2, token);
                sessionCall.setString(3, type.name());
                sessionCall.execute();
                sessionId = sessionCall.getBigDecimal(1);
                // The session id follows the same rule: a null or sub-1 id means no session and
                // gives access_denied.
                if (sessionId == null || sessionId.compareTo(BigDecimal.ONE) < 0) {
                    throw OAuthException.accessDenied();
                }
            }
            try (PreparedStatement approvalStmt = conn.prepareStatement("select * from user_ords_approvals where approval_id = ?");) {
                approvalStmt.setBigDecimal(1, approvalId);
                try (ResultSet approvalRs = approvalStmt.executeQuery();) {
                    boolean hasNext = approvalRs.next();
                    // The user name and client are read before hasNext is checked, so a missing row
                    // fails here with a SQLException.
                    user = approvalRs.getString("user_name");
                    clientId = approvalRs.getBigDecimal("client_id");
                    // The status stays null when the stored text is none of the three enum names.
                    if (hasNext) {
                        String rawStatus = approvalRs.getString("status");
                        if (Status.APPROVED.name().equals(rawStatus)) {
                            approvalStatus = Status.APPROVED;
                        } else if (Status.DENIED.name().equals(rawStatus)) {
                            approvalStatus = Status.DENIED;
                        } else if (Status.PENDING.name().equals(rawStatus)) {
                            approvalStatus = Status.PENDING;
                        }
                    }
                }
            }
            // Reads the role string that createUserSession stored for this session id.
            try (CallableStatement stateCall = conn.prepareCall("begin ? := OAUTH.SESSION_STATE(p_session_id => ?); end;");) {
                stateCall.registerOutParameter(1, Types.CLOB);
                stateCall.setBigDecimal(2, sessionId);
                stateCall.execute();
                // Copies the whole CLOB into a string; an IOException here becomes an internal
                // server error below.
                try (Reader stream = new ClobReader(stateCall.getClob(1));) {
                    sessionState = StreamCopy.string(stream);
                }
            }
            // Pairs the session id and its state with an approval built from the row read above.
            sessionAndApproval = Pair.pair(new Session(sessionId, sessionState), new OAuthApproval(approvalStatus,
                    approvalId, user, clientId));
        } catch (SQLException exc) {
            // SQL errors go through the JDBC error mapper; IO errors while reading the CLOB become
            // an internal server error.
            throw JDBCServletResponseExceptions.handle(exc);
        } catch (IOException exc) {
            throw new InternalServerException(exc);
        }
        return sessionAndApproval;
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#setBearerTokenAndRedirect(javax.servlet.http.HttpServletRequest,
     *      oracle.dbtools.oauth.OAuthApproval, oracle.dbtools.oauth.OAuthClient,
     *      oracle.dbtools.auth.RoleBasedPrincipal)
     */

    @Override
    public void setBearerTokenAndRedirect(HttpServletRequest req, OAuthApproval ar, OAuthClient dbClient,
            RoleBasedPrincipal principal) throws ServletResponseException {
        AccessTokens accessTokens = null;
        // A client whose response type is TOKEN gets an access token only; every other response
        // type gets an authorization code.
        if (dbClient.responseType.equals(ResponseType.TOKEN)) {
            accessTokens = accessTokensFactory.accessTokenOnly();
        } else {
            accessTokens = accessTokensFactory.authorizationCode();
        }
        // The session is stored first, so the tokens placed in the redirect already exist in the
        // database when the client uses them.
        BigDecimal sessionId = createUserSession(ar, accessTokens, principal);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request: " + ar);
        }
        // Does not return normally: redirectToClient ends by throwing a RedirectException carrying
        // the client URI, or an OAuth error if building the redirect fails.
        redirectToClient(accessTokens, req.getParameter("state"), dbClient);
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#updatePendingApproval(oracle.dbtools.oauth.OAuthClient,
     *      java.math.BigDecimal, java.lang.String, oracle.dbtools.oauth.OAuthProviderImpl.Status,
     *      oracle.dbtools.oauth.OAuthProviderImpl.Status)
     */
    @Override
    public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user, Status newStatus,
            Status expectedStatus) throws ServletResponseException {
        BigDecimal approvalId;
        OAuthApproval approval = null;
        // Sets the pending approval to the new status; the id returned by the function is only
        // logged.
        try (CallableStatement call = conn.prepareCall("begin ? := OAUTH.UPDATE_APPROVAL( p_editing_user => ?, p_pending_id => ?, p_status => ?); end;");) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, user);
            call.setBigDecimal(3, pendingId);
            call.setString(4, newStatus.name());
            call.execute();
            approvalId = call.getBigDecimal(1);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Updated approval with id: " + approvalId);
            }
            // The result is re-read by user and client, which also reruns the privilege validity
            // check and can throw invalid_grant.
            approval = checkForExistingApproval(user, client);
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
        return approval;
    }

    /**
     * {@inheritDoc}
     * 
     * @see oracle.dbtools.oauth.OAuthProvider#verifyAndGetClient(java.lang.String, java.lang.String)
     */
    @Override
    public OAuthClient verifyAndGetClient(String responseType, String clientId) throws ServletResponseException {
        // The request value is compared ignoring case, so "token" or "Code" pass and are
        // upper-cased for the query below.
        if (ResponseType.TOKEN.name().equalsIgnoreCase(responseType)
                || ResponseType.CODE.name().equalsIgnoreCase(responseType)) {
            // Do nothing
        } else {
            LOG.fine("Response Type unsupported");
            throw OAuthException.invalidRequest("response_type");
        }
        try {
            OAuthClient client = null;
            try (PreparedStatement stmt = conn.prepareStatement("select * from user_ords_clients where client_id = ? and response_type = ?");) {
                stmt.setString(1, clientId);
                stmt.setString(2, responseType.toUpperCase());
                try (ResultSet rs = stmt.executeQuery();) {
                    // A missing row returns null instead of throwing, unlike the other client
                    // lookups in this class.
                    if (!rs.next()) {
                        return null;
                    } else {
                        String clientName = rs.getString("name");
                        String redirectURI = rs.getString("redirect_uri");
                        String dbResponseType = rs.getString("response_type");
                        String supportURI = rs.getString("support_uri");
                        String supportEmail = rs.getString("support_email");
                        // Only whether a logo content type is stored is kept; the logo itself is
                        // not read.
                        Boolean containsLogo = !NullOrEmpty.nullOrEmpty(rs.getString("logo_content_type"));
                        BigDecimal clientDBId = rs.getBigDecimal("id");
                        Closeables.close(rs, stmt);
                        // This lookup also requires a support URI and support email, which the
                        // other client lookups do not read.
                        if (NullOrEmpty.nullOrEmpty(clientName) || NullOrEmpty.nullOrEmpty(redirectURI)
                                || NullOrEmpty.nullOrEmpty(dbResponseType) || NullOrEmpty.nullOrEmpty(supportURI)
                                || NullOrEmpty.nullOrEmpty(supportEmail)
                                || clientDBId.compareTo(BigDecimal.ZERO) <= 0) {
                            // Do nothing
                        } else {
                            client = new OAuthClient();
                            client.name = clientName;
                            client.redirectUri = redirectURI;
                            client.supportUri = supportURI;
                            client.email = supportEmail;
                            client.dbId = clientDBId;
                            client.hasLogo = containsLogo;
                            if (ResponseType.TOKEN.name().equals(dbResponseType)) {
                                client.responseType = ResponseType.TOKEN;
                            } else if (ResponseType.CODE.name().equals(dbResponseType)) {
                                client.responseType = ResponseType.CODE;
                            } else {
                                client.responseType = ResponseType.UNKNOWN;
                                LOG.fine("Response Type unsupported");
                                throw OAuthException.invalidRequest("response_type");
                            }
                            setClientScopes(client);
                        }
                    }
                }
            }
            if (client == null) {
                LOG.fine("Client name, redirect URI, support URI, response type or support email are empty for");
                throw OAuthException.invalidRequest("client_id");
            } else if (!client.responseType.name().equals(responseType.toUpperCase())) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Attempting to use incorrect response type");
                }
                throw OAuthException.invalidRequest("response_type");
            }
            // authFlow is not set by this lookup, so validateRedirect returns false for clients
            // built here.
            if (validateRedirect(client)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Client lacks a redirect URI");
                }
                throw OAuthException.accessDenied();
            }
            return client;
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
    }

    /**
     * Redirects a request to the desired URI, with additional parameters.
     * 
     * @param useFragment
     *            if the parameters should be appended via the fragment or query styles
     * @param redirectUri
     *            the base request for redirection
     * @param parameters
     *            the parameters to add to the request, empty for no additions
     * @throws IOException
     *             if the method cannot redirect
     */
    private void redirect(boolean useFragment, String redirectUri, List<Pair<String, String>> parameters)
            throws IOException, ServletResponseException {
        // A null URI fails at once with NullPointerException, before any parameters are encoded.
        if (redirectUri == null) {
            throw new NullPointerException();
        }
        // Forms.encode turns the name and value pairs into one encoded form string in list order.
        String encodedParameters = Forms.encode(parameters.iterator());
        StringBuilder uri = new StringBuilder();
        uri.append(redirectUri);
        String delimiter = "?";
        // Fragment style places the parameters after # instead of ?, which redirectToClient
        // chooses for indirect tokens.
        if (useFragment) {
            delimiter = "#";
        }
        // Only the chosen delimiter is searched for. Example, query style: /cb becomes /cb?code=X,
        // while /cb?x=1 becomes /cb?x=1&code=X.
        if (uri.indexOf(delimiter) == -1) {
            uri.append(delimiter);
        } else {
            uri.append('&');
        }
        uri.append(encodedParameters);
        // The redirect is delivered by throwing, so this method never returns normally and callers
        // treat the exception as the response.
        throw RedirectException.temporaryRedirect(uri.toString());
    }

    /**
     * Redirects the user to the client.
     * 
     * @param accessTokens
     *            the access tokens for the user
     * @param state
     *            a client provided state value
     * @param client
     *            the client
     */
    private void redirectToClient(AccessTokens accessTokens, String state, OAuthClient client) throws ServletResponseException {
        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        // An authorization code is sent alone as code; otherwise token_type, access_token,
        // expires_in and, when present, refresh_token are sent.
        if (accessTokens.isAuthorizationCode()) {
            parameters.add(Pair.pair("code", accessTokens.authCodeToken()));
        } else {
            parameters.add(Pair.pair("token_type", "bearer"));
            parameters.add(Pair.pair("access_token", accessTokens.accessToken()));
            parameters.add(Pair.pair("expires_in", Long.toString(accessTokens.accessDurationInSeconds())));
            if (accessTokens.hasRefreshToken()) {
                parameters.add(Pair.pair("refresh_token", accessTokens.refreshToken()));
            }
        }
        // The client's state is echoed back only when it is not null or empty.
        if (!NullOrEmpty.nullOrEmpty(state)) {
            parameters.add(Pair.pair("state", state));
        }
        // Native clients registered with the out-of-band URN are sent to the relative path
        // oauth2/native instead.
        String redirectUri = redirectUri(client);
        try {
            // isIndirectToken decides fragment style; the parameter order built above is kept in
            // the URI.
            redirect(accessTokens.isIndirectToken(), redirectUri, parameters);
        } catch (IOException e) {
            LOG.warning(e);
            // On an IO failure the error itself is redirected to the client, in fragment style for
            // TOKEN clients, carrying the same state.
            throw OAuthException.serverError(null).redirect(client.responseType == ResponseType.TOKEN ? true : false,
                    redirectUri, state);
        }
    }

    /**
     * Checks that the privileges of an approval are still valid.
     * 
     * @param id
     *            approvalId or pendingId
     * @param pending
     *            whether it is a pending approval
     * @throws OAuthException
     *             if the id is invalid
     */

    private void removeInvalidApproval(BigDecimal id, ApprovalType pending) throws ServletResponseException {
        // Nothing is deleted here: the method only asks the database whether the approval's
        // privileges are still valid and throws invalid_grant if they are not.
        String statement = null;
        if (pending == ApprovalType.PENDING) {
            statement = "begin ? := OAUTH.PENDING_APPROVAL_PRIVS_VALID(?); end;";
        } else if (pending == ApprovalType.REGULAR) {
            statement = "begin ? := OAUTH.APPROVAL_PRIVS_VALID(?); end;";
        } else {
            // Reached only when the type is null, since the enum has just two values.
            throw OAuthException.accessDenied();
        }
        try (CallableStatement call = conn.prepareCall(statement);) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setBigDecimal(2, id);
            call.execute();
            String rawBool = call.getString(1);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Approval still valid: " + rawBool);
            }
            // Anything other than "true" in any case, including null, counts as invalid and ends
            // with invalid_grant.
            Boolean stillValid = Boolean.parseBoolean(rawBool);
            if (!stillValid) {
                throw OAuthException.invalidGrant();
            }
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
    }

    /**
     * Adds the privileges associated with the client to the client.
     * 
     * @param client
     *            the client
     */
    private void setClientScopes(OAuthClient client) throws ServletResponseException {
        // Built fresh and assigned at the end, replacing whatever scopes the client had; if an
        // exception is thrown, the client keeps its previous scopes.
        Set<Scope> scopes = new HashSet<>();
        // Each privilege row carries a nested cursor of the role names granted to it through
        // user_ords_privilege_roles, read as a ResultSet below.
        try (PreparedStatement stmt = conn.prepareStatement("select "
                + "p.name, p.label, p.description, p.priv_id, " + "cursor("
                + "select r.name from user_ords_roles r, user_ords_privilege_roles pr "
                + "where pr.privilege_id = p.priv_id and r.id = pr.role_id " + ") roles "
                + "from user_ords_client_privileges p where p.client_priv_client_id = ?");) {
            stmt.setBigDecimal(1, client.dbId);
            try (ResultSet rs = stmt.executeQuery();) {
                boolean hasNext = rs.next();
                String scopeLabel, scopeDescription, scopeName;
                while (hasNext) {
                    scopeLabel = rs.getString("label");
                    scopeDescription = rs.getString("description");
                    scopeName = rs.getString("name");
                    BigDecimal privId = rs.getBigDecimal("priv_id");
                    if (NullOrEmpty.nullOrEmpty(scopeName)) {
                        /* every scope needs a name */
                        throw OAuthException.invalidGrant();
                    }
                    List<String> roles = new ArrayList<>();
                    // The cursor column arrives as a ResultSet and is closed after its roles are
                    // read; a null cursor leaves the role list empty.
                    try (ResultSet privilegeRoles = (ResultSet) rs.getObject("roles");) {
                        if (privilegeRoles != null) {
                            while (privilegeRoles.next()) {
                                final String roleName = privilegeRoles.getString("name");
                                roles.add(roleName);
                            }
                        }
                        // Set.add returns false when an equal Scope is already present, and that
                        // duplicate fails the lookup with invalid_grant.
                        boolean added = scopes.add(this.scopes.scope(privId, scopeName, roles, scopeLabel,
                                scopeDescription));
                        if (!added) {
                            throw OAuthException.invalidGrant();
                        }
                    }
                    hasNext = rs.next();
                }
            }
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
        client.scopes = scopes;
    }

    /**
     * Validates an approval from a bearer token.
     * 
     * @param bearerToken
     *            the bearer token
     * @throws OAuthException
     *             if the approval is invalid or an internal server error occurs
     */
    private void validateApprovalFromBearer(String bearerToken) throws ServletResponseException {
        // Asks the database whether the approval behind this bearer token is still valid; the
        // answer comes back as text.
        try (CallableStatement call = conn.prepareCall("begin ? := OAUTH.BEARER_APPROVAL_VALID(?); end;");) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, bearerToken);
            call.execute();
            String rawBool = call.getString(1);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Approval still valid: " + rawBool);
            }
            // Any answer other than "true" in any case, including null, is treated as invalid and
            // reported as invalid_client.
            Boolean stillValid = Boolean.parseBoolean(rawBool);
            if (!stillValid) {
                throw OAuthException.invalidClient(true);
            }
        } catch (SQLException exc) {
            throw OAuthException.serverError(exc);
        }
    }

    /**
     * Checks whether a client that needs a redirect URI lacks one.
     * 
     * @param expected
     *            the expected client
     * @return true if the client uses the authorization code or implicit flow and has no redirect URI
     */
    private boolean validateRedirect(OAuthClient expected) {
        // Only AUTH_CODE and IMPLICIT clients need a redirect URI; any other flow, including a
        // null authFlow, returns false.
        if (AuthFlow.AUTH_CODE != expected.authFlow && AuthFlow.IMPLICIT != expected.authFlow) {
            return false;
        }
        return NullOrEmpty.nullOrEmpty(expected.redirectUri);
    }

    /**
     * The redirect URI used by OAuth2 native clients.
     */
    private static final String NATIVE_CLIENT_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * Returns the URI that the given client should be redirected to.
     * 
     * @param client
     *            the client
     * @return the URI that the given client should be redirected to
     */
    public static String redirectUri(OAuthClient client) {
        String redirectUri = client.redirectUri;

        // Example: the out-of-band URN maps to oauth2/native; any other value, including null, is
        // returned unchanged.
        if (NATIVE_CLIENT_REDIRECT.equals(redirectUri)) {
            return "oauth2/native";
        } else {
            return redirectUri;
        }

    }

}
