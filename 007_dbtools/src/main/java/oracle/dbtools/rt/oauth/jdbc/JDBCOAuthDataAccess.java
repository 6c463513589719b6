package oracle.dbtools.rt.oauth.jdbc;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;

/**
 * The OAuth statements on the APEX REST tables that more than one provider runs.
 */
public final class JDBCOAuthDataAccess {

  private JDBCOAuthDataAccess() {
  }

  /**
   * The scopes (privileges) a client may ask for, laid out as {@link RowToOAuthScope#PROJECTION};
   * binds the tenant and the client's id.
   */
  static final String GET_CLIENT_SCOPES =
      "select" + RowToOAuthScope.PROJECTION +
      "from wwv_flow_rt$privileges s, wwv_flow_rt$client_privileges cp " +
      "where cp.security_group_id = :tenant_id and cp.client_id = :id and s.id = cp.privilege_id " +
      "order by s.name";

  static final Statement GET_CLIENT_SCOPES_STMT =
      JDBCIdentifiers.keyParameter(StatementBuilder.query().append(GET_CLIENT_SCOPES)).build();
}
