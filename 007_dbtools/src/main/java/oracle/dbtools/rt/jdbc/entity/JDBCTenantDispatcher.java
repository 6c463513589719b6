/*
 * Decides whether a request may be dispatched to the tenant behind a base path prefix. A tenant is
 * returned only when the request has a principal that carries a JDBC principal, a tenant principal
 * whose exact class is ApexWorkspaceTenantPrincipal, and a listener pool principal. In that case,
 * a query in its own transaction on the listener pool looks up the base path and yields a tenant
 * only if the row's tenant equals the request's tenant principal. Every other outcome returns
 * null, mostly after logging the reason. The query and jdbc services are injected through
 * @Reference.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.ApexWorkspaceTenantPrincipal;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Registered as a ResourceDispatcher service.
 */
@Service(provides= {ResourceDispatcher.class})
public class JDBCTenantDispatcher extends TenantDispatcherBase {

    @Override
    protected TenantPrincipal tenant(final RequestEntity request, final String tenantPathPrefix) {

        // Stays null unless the base-path lookup both finds a row and matches the request's
        // tenant.
        TenantPrincipal tenant = null;

        // 1. Is there a principal established
        final CompoundPrincipal principal = request.principal();
        if(principal!=null) {
            
            // 2. Is there a JDBCPrincipal (i.e. is there a tenant)
            final JDBCPrincipal jdbcPrincipal = principal.principal(JDBCPrincipal.class);
            if(jdbcPrincipal==null) {
                
                // 3. No JDBCPrincipal, bail
                Requests.log(request,"No JDBC Principal established, cannot dispatch");
                
            } else {
             
                // 4. Is this an injected, non-matching tenant
                final TenantPrincipal tenantPrincipal = principal.principal(TenantPrincipal.class);
                final boolean hasTenant = TenantPrincipal.hasTenant(tenantPrincipal);
                // A JDBC principal with no tenant principal is not treated as injected.
                // The exact class is compared, so subclasses do not count
                // as injected.
                final boolean isInjectedTenant = tenantPrincipal != null && ApexWorkspaceTenantPrincipal.class.equals(tenantPrincipal.getClass());
                // Both must hold. A non-injected tenant, or no tenant, skips the lookup silently
                // and returns null.
                if(hasTenant&&isInjectedTenant) { 
                    
                    // 5. Is this an apex_listener pool
                    if(ApexListenerJDBCPrincipal.hasApexListener(principal)) {
                    
                        // The lookup runs under the listener pool principal, not the request's own
                        // principal.
                        final CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
                        
                        final Map<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("base_path", tenantPathPrefix);
                        
                        Transaction txn = null;
                        Iterator<ResultRow> results = null;
                        try {
                            
                            txn = jdbc.transaction(apexListener);
                            results = query.query(txn,CAN_DISPATCH,parameters,false);

                            // 6. Do we know about the base path, and is it a match
                            if(results.hasNext()) {
                                final ColumnIterator columns = new ColumnIterator(results.next());
                                
                                // The column order, id then name, follows the select list of
                                // CAN_DISPATCH.
                                final Number id = columns.next(Number.class);
                                final String name = columns.next(String.class);
                                
                                final TenantPrincipal matched = new JDBCTenantPrincipal(name,id);
                                
                                // Uses TenantPrincipal.equals. A found but unequal tenant returns
                                // null without a log entry.
                                if(matched.equals(tenantPrincipal)) {
                                    
                                    // match, return
                                    
                                    Requests.log(request,"Matching tenant found for: " + tenantPathPrefix +", dispatching...");
                                    tenant = matched;
                                    
                                }
                                
                            } else {
                                
                                Requests.log(request,"No matching tenant found for: " + tenantPathPrefix +", cannot dispatch");

                            }
                        
                        } catch (SQLException e) {
                            // SQL errors are rethrown wrapped in a JDBCException rather than
                            // turned into a null result.
                            throw JDBCException.wrap(e);
                        } finally {
                            // Closes the results and the transaction on every path. Either may
                            // still be null if acquiring the transaction or running the query
                            // failed.
                            Closeables.close(results,txn);
                        }
                        
                    } else {
                        Requests.log(request,"APEX_LISTENER pool does not exist, cannot dispatch");
                    }
                    
                }
                
            }
            
        }
    
        return tenant;
        
    }

    @Reference
    private QueryProvider query;

    @Reference
    private JDBCCallProvider jdbc;
 
    // Binds :base_path and returns the company id and workspace identifier in that order, as read
    // above.
    private static final Statement CAN_DISPATCH =
        StatementBuilder.query(
            "select c.provisioning_company_id, p.workspace_identifier" +
            " from wwv_flow_companies c, pool_config p" + 
            " where ('BASE_PATH' = p.type and :base_path = p.uri) and (p.workspace_identifier = c.short_name)", 
            new String[] {"base_path"});
    
}
