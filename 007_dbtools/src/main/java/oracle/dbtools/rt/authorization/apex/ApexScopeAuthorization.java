/*
 * Decides whether a principal may act within a tenant scope by looking up a matching privilege row
 * through a connection opened as the APEX listener. authorize opens a transaction, binds the
 * tenant and privilege identifiers plus the user name, and runs the statement. Any returned row
 * grants READ_WRITE. No row, or a connection pool failure, yields PRINCIPAL_UNKNOWN. The statement
 * is built once from the SQL text and shared by every call.
 */
package oracle.dbtools.rt.authorization.apex;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.BaseScopeAuthorizationPolicy;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;

@Service(provides = ScopeAuthorizationPolicy.class, priority = 2)
public class ApexScopeAuthorization extends BaseScopeAuthorizationPolicy {
	
	@Reference private JDBCCallProvider jdbc;
	
	/**
	 * The bound user name is upper-cased inside the query, so a login typed in any case matches a
	 * row whose user_name is stored in upper case.
	 */
	private static final String IS_USER_AUTHORIZED = 
	        "select 1 is_authorized from wwv_flow_rt$apex_account_privs\n" + 
            "where security_group_id = :tenant_id\n" +
            "  and privilege_id      = :id\n" + 
            "  and user_name         = upper(:user_id)\n";
			
				
	
	@Override
	protected AuthorizationPolicy.Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId) {

		// The query runs under the listener identity derived from the principal, not under the
		// principal's own credentials.
		CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);		

		JDBCQuery call = null;
		JDBCTransaction txn = null;
		Iterator<ResultRow> matches = null;
		try {
			
			txn = jdbc.transaction(apexListener);
			
			call = jdbc.query(txn, IS_USER_AUTHORIZED_STMT, false);
            Map<String, Object> params = new HashMap<>();
			JDBCIdentifiers.bind(params, principal, scopeId);
                 		
			// JDBCIdentifiers.bind does not supply user_id, so it must be added before call.bind
			// or the statement's extra parameter stays unset.
			params.put("user_id", principal.getName());
			call.bind(params);
			matches = call.execute();

			// Only whether a row exists matters; the selected value is never read.
			if (matches.hasNext()) {
				return AuthorizationPolicy.Access.READ_WRITE;
			}

		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		} catch (ConnectionPoolException e) {
			// A pool failure is logged at fine level and falls through to PRINCIPAL_UNKNOWN,
			// whereas SQL errors are wrapped and rethrown.
			LOG.fine(e);
			// caller to assume principal unknown to tenant
		} finally {
			// Runs on the early READ_WRITE return as well, so the iterator, query and transaction
			// are released on every path.
			Closeables.close(matches, call, txn);
		}
		
		return AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
		
	}	
	
    /**
     * Declares user_id on top of the key parameters that keyParameter adds; the SQL constant above
     * is a compile-time constant, so it is available when this initializer runs.
     */
    private static final Statement IS_USER_AUTHORIZED_STMT =
			JDBCIdentifiers.keyParameter(StatementBuilder.query().append(IS_USER_AUTHORIZED)).
            parameter("user_id").
            build();	
	
    private static final Log LOG = Log.get(ApexScopeAuthorization.class);
	
}
