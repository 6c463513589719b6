/*
 * Implements OAuthDataAccess with SQL over the tables named below, each statement built once as a
 * constant. Most maps of bind values start from parameters(principal), which binds the tenant, and
 * JDBCIdentifiers binds row keys. rows, execute and insert each own one JDBC query or call, close
 * it in finally and wrap SQLException in JDBCException. Approvals are read by
 * ApprovalRequest.approvalRequest over a fixed 14-column layout and then passed through
 * withScopes, which attaches the client's privileges. Apart from accessGranted, each method uses
 * the Transaction its caller passes in and neither commits nor closes it.
 */
package oracle.dbtools.rt.oauth.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.AccessTokens;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.oauth.BearerTokenVerification;
import oracle.dbtools.rt.oauth.OAuthAuthorization;
import oracle.dbtools.rt.oauth.OAuthDataAccess;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;

/**
 * The OAuth approvals, pending approvals and user sessions of a tenant, kept in the APEX REST
 * tables ({@code wwv_flow_rt$approvals}, {@code wwv_flow_rt$pending_approvals},
 * {@code wwv_flow_rt$user_sessions}) beside its clients and their privileges (scopes).
 */
@Service(provides = OAuthDataAccess.class)
public class JDBCOAuthDataAccess implements OAuthDataAccess {

  @Override
  public BearerTokenVerification accessGranted(CompoundPrincipal principal, TenantIdentifier id, String scope) {
    // Unlike the other methods, this one opens its own transaction and closes it in finally.
    Transaction txn = newTransaction(principal);
    try {
      Map<String, Object> parameters = parameters(principal);
      // Binds the tenant and the id as :id, which the query treats as the privilege id.
      JDBCIdentifiers.bind(parameters, principal, id);
      // The scope argument is the value matched against the session's access_token column.
      parameters.put("access_token", scope);
      List<ResultRow> rows = rows(txn, ACCESS_GRANTED_STMT, parameters);
      // No row means no session with that token under an APPROVED approval in this tenant.
      if (rows.isEmpty()) {
        return BearerTokenVerification.unknown();
      }
      ColumnIterator columns = new ColumnIterator(rows.get(0));
      String user = columns.next(String.class);
      Number expiry = columns.next(Number.class);
      Number granted = columns.next(Number.class);
      // Expiry is checked before authority: a token whose access_expiry is at or before now, say
      // 1000 ms ago, is expired even if the client holds the privilege; a null expiry also counts
      // as expired.
      if (expiry == null || expiry.longValue() <= System.currentTimeMillis()) {
        return BearerTokenVerification.expired();
      }
      // The third column counts the client's grants of the privilege, so 0 means insufficient
      // authority.
      return granted.intValue() > 0 ? BearerTokenVerification.valid(user) : BearerTokenVerification.insufficientAuthority();
    } finally {
      Closeables.close(txn);
    }
  }

  @Override
  public ApprovalRequest approvalRequest(CompoundPrincipal principal, Transaction txn, String clientId, String scope) {
    Map<String, Object> parameters = parameters(principal);
    parameters.put("client_id", clientId);
    parameters.put("user_id", principal.getName());
    // The statement orders by a.id desc, so first picks the newest approval; its pending columns
    // come back null.
    return withScopes(principal, txn, first(rows(txn, APPROVAL_BY_CLIENT_STMT, parameters)), scope);
  }

  @Override
  public OAuthAuthorization.OAuthClient client(CompoundPrincipal principal, Transaction txn, String clientId) {
    Map<String, Object> parameters = parameters(principal);
    parameters.put("client_id", clientId);
    List<ResultRow> rows = rows(txn, CLIENT_STMT, parameters);
    if (rows.isEmpty()) {
      return null;
    }
    ColumnIterator columns = new ColumnIterator(rows.get(0));
    // valueOf consumes the tenant and row id columns, leaving name, redirect URI, flow and
    // response type in select order.
    TenantIdentifier id = JDBCIdentifiers.valueOf(columns);
    String name = columns.next(String.class);
    String redirectUri = columns.next(String.class);
    String authFlow = columns.next(String.class);
    String responseType = columns.next(String.class);
    // A null flow stays null, while a null response type becomes UNKNOWN; a stored name outside
    // either enum makes valueOf throw IllegalArgumentException.
    return new OAuthAuthorization.OAuthClient(id, clientId, name, redirectUri,
        authFlow == null ? null : ApprovalRequest.AuthFlow.valueOf(authFlow),
        responseType == null ? ApprovalRequest.ResponseType.UNKNOWN : ApprovalRequest.ResponseType.valueOf(responseType));
  }

  @Override
  public void createApprovalRequest(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval) {
    Map<String, Object> parameters = parameters(principal);
    // The client's row key, not its client_id string, is bound as :client_id, matching the join on
    // c.id.
    JDBCIdentifiers.bind(parameters, principal, approval.clientKey(), "client_id");
    parameters.put("user_id", approval.userId());
    // The approval's status must already be set, since its name is bound.
    parameters.put("status", approval.status().name());
    // The generated row id is written back into the approval.
    approval.id(insert(principal, txn, CREATE_APPROVAL_STMT, parameters));
  }

  @Override
  public void createApprovedRequest(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval) {
    // Sets APPROVED on the caller's object before the insert, so the object and the row agree.
    approval.status(ApprovalRequest.Status.APPROVED);
    createApprovalRequest(principal, txn, approval);
  }

  @Override
  public void createPendingApproval(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval) {
    Map<String, Object> parameters = parameters(principal);
    JDBCIdentifiers.bind(parameters, principal, approval.id(), "approval_id");
    parameters.put("user_id", approval.userId());
    parameters.put("state", approval.state());
    // Always inserted as PENDING, whatever the approval's own status.
    parameters.put("status", ApprovalRequest.Status.PENDING.name());
    approval.pendingId(insert(principal, txn, CREATE_PENDING_STMT, parameters));
  }

  @Override
  public TenantIdentifier createUserSession(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval,
      AccessTokens accessTokens) {
    Map<String, Object> parameters = parameters(principal);
    JDBCIdentifiers.bind(parameters, principal, approval.id(), "approval_id");
    parameters.put("access_token", accessTokens.accessToken());
    parameters.put("access_expiry", accessTokens.accessExpiry());
    parameters.put("refresh_token", accessTokens.refreshToken());
    parameters.put("refresh_expiry", accessTokens.refreshExpiry());
    // Returns the new session's generated key; both expiries are bound as Long, as the statement
    // declares.
    return insert(principal, txn, CREATE_SESSION_STMT, parameters);
  }

  @Override
  public void deleteApprovalRequest(CompoundPrincipal principal, Transaction txn, TenantIdentifier id) {
    // Deletes sessions, then pending approvals, then the approval itself, so no remaining row
    // refers to a removed approval id.
    for (Statement delete : DELETE_APPROVAL_STMTS) {
      // Each statement gets a fresh map holding only the tenant and the approval key.
      Map<String, Object> parameters = new HashMap<>();
      JDBCIdentifiers.bind(parameters, principal, id);
      execute(txn, delete, parameters);
    }
  }

  @Override
  public void deleteUserSession(CompoundPrincipal principal, Transaction txn, TenantIdentifier id) {
    Map<String, Object> parameters = new HashMap<>();
    JDBCIdentifiers.bind(parameters, principal, id);
    execute(txn, DELETE_SESSION_STMT, parameters);
  }

  @Override
  public Transaction newTransaction(CompoundPrincipal principal) {
    try {
      // Statements run as the APEX listener principal derived from the caller.
      return jdbc.transaction(ApexListenerJDBCPrincipal.apexListener(principal));
    } catch (SQLException e) {
      throw JDBCException.wrap(e);
    }
  }

  @Override
  public TenantIdentifier parseId(String value) {
    return JDBCIdentifiers.parseId(value);
  }

  @Override
  public ApprovalRequest pendingApproval(CompoundPrincipal principal, Transaction txn, String approvalId) {
    Map<String, Object> parameters = parameters(principal);
    // The pending approval's id string is parsed and bound as :id together with the tenant.
    JDBCIdentifiers.bind(parameters, principal, parseId(approvalId));
    parameters.put("user_id", principal.getName());
    // Matches only the caller's own pending rows; all of the client's scopes are attached.
    return withScopes(principal, txn, first(rows(txn, APPROVAL_BY_PENDING_STMT, parameters)), null);
  }

  @Override
  public Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval(CompoundPrincipal principal, Transaction txn,
      OAuthAuthorization.OAuthClient client, String scope) {
    Map<String, Object> parameters = parameters(principal);
    parameters.put("client_id", client.clientId());
    // The value looked up, named scope here, is either a refresh token or an authorization code;
    // both are kept in refresh_token.
    parameters.put("refresh_token", scope);
    // Only sessions whose refresh_expiry is later than this instant match.
    parameters.put("now", System.currentTimeMillis());
    List<ResultRow> rows = rows(txn, SESSION_AND_APPROVAL_STMT, parameters);
    if (rows.isEmpty()) {
      return null;
    }
    ApprovalRequest approval = ApprovalRequest.approvalRequest(rows.get(0));
    // ResultRow columns count from 1: the approval fills columns 1 to 14, so the session key
    // starts at column 15 (security_group_id, then id).
    TenantIdentifier sessionId = JDBCIdentifiers.valueOf(rows.get(0), APPROVAL_COLUMNS + 1);
    return Pair.pair(sessionId, withScopes(principal, txn, approval, null));
  }

  @Override
  public ApprovalRequest updatePendingApproval(CompoundPrincipal principal, Transaction txn, TenantIdentifier sessionId,
      String userId, ApprovalRequest.Status newStatus, ApprovalRequest.Status... currentStatuses) {
    Map<String, Object> parameters = parameters(principal);
    JDBCIdentifiers.bind(parameters, principal, sessionId);
    parameters.put("user_id", userId);
    List<ResultRow> pending = rows(txn, PENDING_STATUS_STMT, parameters);
    // No pending row for this id and user gives null. So does a current status outside
    // currentStatuses, for example a row already DENIED when only PENDING is allowed. An empty
    // currentStatuses accepts any status.
    if (pending.isEmpty() || (currentStatuses.length > 0
        && !Arrays.asList(currentStatuses).contains(ApprovalRequest.Status.valueOf(pending.get(0).get(1, String.class))))) {
      return null;
    }
    // The status goes into the same map, so both updates bind it with the tenant, id and user.
    parameters.put("status", newStatus.name());
    // The pending row is updated first; the approval is then found through that pending row's
    // approval_id.
    execute(txn, UPDATE_PENDING_STMT, parameters);
    execute(txn, UPDATE_APPROVAL_STMT, parameters);
    // Re-reads the approval, with its pending id and state, after both updates.
    return withScopes(principal, txn, first(rows(txn, APPROVAL_BY_PENDING_STMT, parameters)), null);
  }

  /**
   * The scopes of the approval's client that the space separated scope names ask for, or all of
   * them when none are named.
   */
  private ApprovalRequest withScopes(CompoundPrincipal principal, Transaction txn, ApprovalRequest approval, String scope) {
    // A null approval passes through unchanged, so callers can pass the result of first()
    // directly.
    if (approval != null) {
      Set<String> names = new TreeSet<>();
      if (scope != null) {
        // Trimming keeps a leading space from adding an empty name, so "read  write" gives {read,
        // write}. An empty but non-null string still adds one empty name, which matches no scope.
        for (String name : scope.trim().split("\\s+")) {
          names.add(name);
        }
      }
      Map<String, Object> parameters = new HashMap<>();
      JDBCIdentifiers.bind(parameters, principal, approval.clientKey());
      RowToOAuthScope toScope = new RowToOAuthScope();
      for (ResultRow row : rows(txn, GET_CLIENT_SCOPES_STMT, parameters)) {
        ApprovalRequest.Scope clientScope = toScope.apply(row);
        // An empty name set keeps every scope of the client; matches are appended to the
        // approval's existing scope list, in name order.
        if (names.isEmpty() || names.contains(clientScope.name())) {
          approval.scopes().add(clientScope);
        }
      }
    }
    return approval;
  }

  private static ApprovalRequest first(List<ResultRow> rows) {
    // Only the first row is read; any others are ignored.
    return rows.isEmpty() ? null : ApprovalRequest.approvalRequest(rows.get(0));
  }

  private static Map<String, Object> parameters(CompoundPrincipal principal) {
    Map<String, Object> parameters = new HashMap<>();
    // Binds the principal's tenant, the base of most statements' bind values.
    JDBCIdentifiers.bind(parameters, principal);
    return parameters;
  }

  private List<ResultRow> rows(Transaction txn, Statement stmt, Map<String, Object> parameters) {
    JDBCQuery query = null;
    Iterator<ResultRow> results = null;
    try {
      query = jdbc.query(txn, stmt, false);
      query.bind(parameters);
      results = query.execute();
      // All rows are copied out before finally closes the iterator and the query, so callers can
      // use them afterwards.
      List<ResultRow> rows = new ArrayList<>();
      while (results.hasNext()) {
        rows.add(results.next());
      }
      return rows;
    } catch (SQLException e) {
      throw JDBCException.wrap(e);
    } finally {
      // Closes the results before the query that produced them.
      Closeables.close(results, query);
    }
  }

  private void execute(Transaction txn, Statement stmt, Map<String, Object> parameters) {
    JDBCCall call = null;
    try {
      call = jdbc.call(txn, stmt);
      call.bind(parameters);
      call.execute();
    } catch (SQLException e) {
      throw JDBCException.wrap(e);
    } finally {
      Closeables.close(call);
    }
  }

  private TenantIdentifier insert(CompoundPrincipal principal, Transaction txn, Statement stmt, Map<String, Object> parameters) {
    JDBCCall insert = null;
    try {
      insert = jdbc.insert(txn, stmt, JDBCIdentifiers.ID_COLUMN);
      // Adds created_by to the caller's map, so the map changes as a side effect.
      parameters.put("created_by", principal.getName());
      insert.bind(parameters);
      // The key comes from the generated ID_COLUMN of the inserted row.
      return JDBCIdentifiers.generatedId(principal, insert.execute());
    } catch (SQLException e) {
      throw JDBCException.wrap(e);
    } finally {
      Closeables.close(insert);
    }
  }

  /**
   * Injected provider of every query, call, insert and transaction here.
   */
  @Reference
  private JDBCCallProvider jdbc;

  /**
   * The scopes (privileges) a client may ask for, laid out as {@link RowToOAuthScope#PROJECTION};
   * binds the tenant and the client's id.
   */
  static final String GET_CLIENT_SCOPES =
      "select" + RowToOAuthScope.PROJECTION +
      "from wwv_flow_rt$privileges s, wwv_flow_rt$client_privileges cp " +
      "where cp.security_group_id = :tenant_id and cp.client_id = :id and s.id = cp.privilege_id " +
      "order by s.name";

  /**
   * RowToOAuthScope.PROJECTION must begin and end with a space, because GET_CLIENT_SCOPES joins it
   * to "select" and "from" without one.
   */
  static final Statement GET_CLIENT_SCOPES_STMT =
      JDBCIdentifiers.keyParameter(StatementBuilder.query().append(GET_CLIENT_SCOPES)).build();

  /** An approval laid out as {@link ApprovalRequest#approvalRequest(ResultRow)} reads it. */
  private static final String APPROVAL =
      "select a.security_group_id, a.id, a.user_id, a.client_id, a.status, c.name, c.description, " +
      "coalesce(c.response_type, 'UNKNOWN'), c.client_id, c.client_secret, c.redirect_uri, c.support_email, " +
      "p.id, p.state";

  /**
   * Replaces the two pending columns with nulls, keeping 14 columns for the same reader; the
   * trailing space separates them from the from clause that follows.
   */
  private static final String APPROVAL_WITHOUT_PENDING = APPROVAL.replace("p.id, p.state", "null, null ");

  /** Where the session's key follows an approval's columns. */
  private static final int APPROVAL_COLUMNS = 14;

  /**
   * Clients are joined on their row id, which approvals store as client_id.
   */
  private static final String APPROVAL_FROM =
      "from wwv_flow_rt$approvals a join wwv_flow_rt$clients c on c.id = a.client_id ";

  /**
   * Takes the tenant plus client_id and user_id; the newest approval comes first.
   */
  private static final Statement APPROVAL_BY_CLIENT_STMT = JDBCIdentifiers.tenantKeyParameter(StatementBuilder.query()
      .append(APPROVAL_WITHOUT_PENDING + APPROVAL_FROM +
          "where a.security_group_id = :tenant_id and c.client_id = :client_id and a.user_id = :user_id " +
          "order by a.id desc"))
      .parameter("client_id").parameter("user_id").build();

  /**
   * The space after APPROVAL is needed because that text ends in p.state.
   */
  private static final Statement APPROVAL_BY_PENDING_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.query()
      .append(APPROVAL + " " + APPROVAL_FROM + "join wwv_flow_rt$pending_approvals p on p.approval_id = a.id " +
          "where p.security_group_id = :tenant_id and p.id = :id and p.user_id = :user_id"))
      .parameter("user_id").build();

  /**
   * The session's tenant and id follow the 14 approval columns and are read at APPROVAL_COLUMNS +
   * 1; now is bound as Long milliseconds.
   */
  private static final Statement SESSION_AND_APPROVAL_STMT = JDBCIdentifiers.tenantKeyParameter(StatementBuilder.query()
      .append(APPROVAL_WITHOUT_PENDING + ", s.security_group_id, s.id " + APPROVAL_FROM +
          "join wwv_flow_rt$user_sessions s on s.approval_id = a.id " +
          "where a.security_group_id = :tenant_id and c.client_id = :client_id " +
          "and s.refresh_token = :refresh_token and s.refresh_expiry > :now"))
      .parameter("client_id").parameter("refresh_token").parameter("now", Long.class).build();

  /**
   * The user of the session holding the access token, its expiry, and whether the approval's
   * client holds the privilege (scope).
   */
  private static final Statement ACCESS_GRANTED_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.query()
      .append("select a.user_id, s.access_expiry, " +
          "(select count(*) from wwv_flow_rt$client_privileges cp " +
          "where cp.client_id = a.client_id and cp.privilege_id = :id) " +
          "from wwv_flow_rt$user_sessions s join wwv_flow_rt$approvals a on a.id = s.approval_id " +
          "where s.security_group_id = :tenant_id and s.access_token = :access_token " +
          "and a.status = 'APPROVED'"))
      .parameter("access_token").build();

  /**
   * The column order here is the order client() reads them in.
   */
  private static final Statement CLIENT_STMT = JDBCIdentifiers.tenantKeyParameter(StatementBuilder.query()
      .append("select c.security_group_id, c.id, c.name, c.redirect_uri, c.auth_flow, c.response_type " +
          "from wwv_flow_rt$clients c where c.security_group_id = :tenant_id and c.client_id = :client_id"))
      .parameter("client_id").build();

  /**
   * The client's key is bound under :client_id, as createApprovalRequest supplies it; created_on
   * takes the database's time.
   */
  private static final Statement CREATE_APPROVAL_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call()
      .append("insert into wwv_flow_rt$approvals (client_id, user_id, status, security_group_id, created_by, created_on) " +
          "values (:client_id, :user_id, :status, :tenant_id, :created_by, current_timestamp)"), "client_id")
      .parameter("user_id").parameter("status").parameter("created_by").build();

  /**
   * The approval key is bound as :approval_id; status is always PENDING, as createPendingApproval
   * sets it.
   */
  private static final Statement CREATE_PENDING_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call()
      .append("insert into wwv_flow_rt$pending_approvals " +
          "(approval_id, user_id, state, status, security_group_id, created_by, created_on) " +
          "values (:approval_id, :user_id, :state, :status, :tenant_id, :created_by, current_timestamp)"), "approval_id")
      .parameter("user_id").parameter("state").parameter("status").parameter("created_by").build();

  /**
   * Both expiries are declared Long, matching the millisecond values createUserSession binds.
   */
  private static final Statement CREATE_SESSION_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call()
      .append("insert into wwv_flow_rt$user_sessions (approval_id, access_token, access_expiry, refresh_token, " +
          "refresh_expiry, security_group_id, created_by, created_on) values (:approval_id, :access_token, " +
          ":access_expiry, :refresh_token, :refresh_expiry, :tenant_id, :created_by, current_timestamp)"), "approval_id")
      .parameter("access_token").parameter("access_expiry", Long.class).parameter("refresh_token")
      .parameter("refresh_expiry", Long.class).parameter("created_by").build();

  private static final Statement DELETE_SESSION_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call()
      .append("delete from wwv_flow_rt$user_sessions where security_group_id = :tenant_id and id = :id")).build();

  /**
   * Child rows first: sessions and pending rows by approval_id, then the approval by its id.
   */
  private static final Statement[] DELETE_APPROVAL_STMTS = {
      JDBCIdentifiers.keyParameter(StatementBuilder.call().append("delete from wwv_flow_rt$user_sessions " +
          "where security_group_id = :tenant_id and approval_id = :id")).build(),
      JDBCIdentifiers.keyParameter(StatementBuilder.call().append("delete from wwv_flow_rt$pending_approvals " +
          "where security_group_id = :tenant_id and approval_id = :id")).build(),
      JDBCIdentifiers.keyParameter(StatementBuilder.call().append("delete from wwv_flow_rt$approvals " +
          "where security_group_id = :tenant_id and id = :id")).build() };

  /**
   * Also requires the pending row's user_id to match, and records that user as updated_by.
   */
  private static final Statement UPDATE_PENDING_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call()
      .append("update wwv_flow_rt$pending_approvals set status = :status, updated_by = :user_id, " +
          "updated_on = current_timestamp where security_group_id = :tenant_id and id = :id and user_id = :user_id"))
      .parameter("status").parameter("user_id").build();

  /**
   * updatePendingApproval reads the single status column as column 1.
   */
  private static final Statement PENDING_STATUS_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.query()
      .append("select status from wwv_flow_rt$pending_approvals " +
          "where security_group_id = :tenant_id and id = :id and user_id = :user_id"))
      .parameter("user_id").build();

  /**
   * Finds the approval through the pending row by its id, within the tenant.
   */
  private static final Statement UPDATE_APPROVAL_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call()
      .append("update wwv_flow_rt$approvals set status = :status, updated_by = :user_id, " +
          "updated_on = current_timestamp where security_group_id = :tenant_id and id = " +
          "(select p.approval_id from wwv_flow_rt$pending_approvals p where p.security_group_id = :tenant_id " +
          "and p.id = :id)"))
      .parameter("status").parameter("user_id").build();
}
