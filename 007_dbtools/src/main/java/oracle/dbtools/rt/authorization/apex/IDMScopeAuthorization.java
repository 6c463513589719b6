/*
 * Authorizes a principal for a tenant scope by reading, as the APEX listener, the group names tied
 * to a privilege and asking the role mappers whether the principal holds any of them. Rows for the
 * tenant and rows with security_group_id 10 both qualify, so several groups may come back. The
 * scan stops at the first group the principal belongs to, which yields READ_WRITE. No rows, or no
 * matching role, yields PRINCIPAL_UNKNOWN. SQL failures are wrapped and rethrown rather than
 * mapped to an access level.
 */
package oracle.dbtools.rt.authorization.apex;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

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
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;

@Service(provides = ScopeAuthorizationPolicy.class, priority = 3)
public class IDMScopeAuthorization extends BaseScopeAuthorizationPolicy {
	
	@Reference private JDBCCallProvider jdbc;
	@Reference private RoleMappers roles;
	
	/**
	 * Rows from both security groups may match, so the result can hold one row per eligible group
	 * name.
	 */
	private static final String GET_APEX_GROUP_NAME = 
	        "select group_name from wwv_flow_rt$idm_privs\n" + 
            "where security_group_id in (10,:tenant_id)\n" +
            "and privilege_id      = :id";
			
			
	
	@Override
	protected AuthorizationPolicy.Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId) {
		
		// Overwritten on every normal path below; it survives only as the starting value.
		AuthorizationPolicy.Access access = AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
		
		CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);		

		JDBCQuery call = null;
		JDBCTransaction txn = null;
		Iterator<ResultRow> matches = null;
		try {
			
			txn = jdbc.transaction(apexListener);
			
			call = jdbc.query(txn, GET_APEX_GROUP_NAME_STMT, false);
            Map<String, Object> params = new HashMap<>();
 			JDBCIdentifiers.bind(params, principal, scopeId);
			boolean hasRequiredRole = false;
			call.bind(params);
			matches = call.execute();

			// Stops at the first held role: with rows A, B and C and the principal only in B, A is
			// checked and fails, B succeeds, and C is never read.
			while(matches.hasNext() && !hasRequiredRole) {
				ResultRow match = matches.next();
				// Each row's group name is used directly as the role name passed to the role
				// mappers.
				String requiredRole = match.get(1, String.class);
				if(roles.isPrincipalInRole(principal, requiredRole)) {
					// The level check skips building the concatenated message when fine logging is
					// off.
					if(LOG.isLoggable(Level.FINE)) {
						LOG.fine("The user: " + principal + " does have the required role: " + requiredRole);
					}

					hasRequiredRole = true;
				} else {
					if(LOG.isLoggable(Level.FINE)) {
						LOG.fine("The user: " + principal + " does not have the required role: " + requiredRole);
					}
				}
			}
			
			if(hasRequiredRole) {
				access = AuthorizationPolicy.Access.READ_WRITE;
			} else {
				access = AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
			} 

		} catch (SQLException e) {
			throw JDBCException.wrap(e);

		} finally {
			// Closes the iterator, query and transaction even when role lookup or execution
			// throws.
			Closeables.close(matches, call, txn);
		}
		
		return access;

	}
	
    /**
     * Adds no parameter beyond the key parameters, because the SQL uses only tenant_id and id,
     * both filled by JDBCIdentifiers.bind.
     */
    private static final Statement GET_APEX_GROUP_NAME_STMT =
			JDBCIdentifiers.keyParameter(StatementBuilder.query().append(GET_APEX_GROUP_NAME)).
            build();
	
    private static final Log LOG = Log.get(IDMScopeAuthorization.class);
	
}
