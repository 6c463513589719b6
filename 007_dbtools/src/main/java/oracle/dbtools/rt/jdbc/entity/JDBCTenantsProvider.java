/*
 * Resolves a tenant name to a principal carrying the tenant's numeric id, through a Guava loading
 * cache. The cache is filled by a query run on the listener pool connection derived from the
 * caller's principal. activate must run before tenant(), because it creates the cache, whose
 * entries expire a fixed number of seconds after loading. Cache keys are upper-cased names. A
 * failed lookup is logged at fine level and gives null, and since Guava does not cache failed
 * loads, an unknown name is queried again on each call.
 */
package oracle.dbtools.rt.jdbc.entity;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.home.TenantsProvider;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service(priority=1) 
public class JDBCTenantsProvider extends UsesQuery implements TenantsProvider {

    @Override
    public TenantPrincipal tenant(CompoundPrincipal principal, String tenantName) {

        JDBCTenantPrincipal tenant = null;
        
        try {
            // A loader failure, including the no-match exception, arrives here as an
            // ExecutionException.
            tenant = tenants.get(new JDBCTenantIdentifier(principal,tenantName));
        } catch (ExecutionException e) {
            // Only the cause is logged, and the method falls through to return null.
            LOG.fine(e.getCause());
        }
        
        return tenant;
        
    }

    @SuppressWarnings("unused")
    protected void activate(ServiceProperties props) {

        long reloadTime = 3600l;

        final Configuration conf = ConfigurationMap.empty();
        
        // Reads "multitenant.reload" in seconds with a default of "3600". A non-numeric value
        // falls back to 3600 instead of failing activation.
        final String reloadTimes = conf.get("multitenant.reload", "3600");
        try {
            reloadTime = Long.parseLong(reloadTimes);
        } catch(NumberFormatException e) {
            reloadTime = 3600l;
        }
        
        // With 3600, an entry is dropped one hour after it was loaded, and the next get for that
        // name queries the database again.
        tenants = CacheBuilder
          .newBuilder()
          .expireAfterWrite(reloadTime, TimeUnit.SECONDS)
          .build(new CachedJDBCTenantLoader());
        
    }

    @Reference
    private JDBCCallProvider jdbc;
    
    private LoadingCache<JDBCTenantIdentifier,JDBCTenantPrincipal> tenants;
    
    /**
     * Cache key whose equals and hashCode use only the upper-cased name. As a result, the
     * principal that first loads a name decides which connection is queried, and later callers
     * with other principals share that entry until it expires.
     */
    private static final class JDBCTenantIdentifier {
        
        JDBCTenantIdentifier(final CompoundPrincipal principal, final String name) {
            this.principal = principal;
            // Upper-casing makes "acme" and "ACME" the same key. The name must not be null, or the
            // constructor throws.
            this.name = name.toUpperCase();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            JDBCTenantIdentifier other = (JDBCTenantIdentifier) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        final String name;

        final transient CompoundPrincipal principal;
        
    }
    
    private final class CachedJDBCTenantLoader extends CacheLoader<JDBCTenantIdentifier,JDBCTenantPrincipal> { 
        
        @Override
        public JDBCTenantPrincipal load(final JDBCTenantIdentifier key) throws Exception {

            final CompoundPrincipal principal = key.principal;
            final String tenantName = key.name;
            
            final CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
            
            final Map<String,String> parameters = Maps.toMap( "name",tenantName.toUpperCase());
                
            Transaction txn = null;
            Iterator<ResultRow> matches = null;
            try {
                txn = jdbc.transaction(apexListener);
                matches = query.query(txn,TENANT,parameters,false);
                if(matches.hasNext()) {
                    final ResultRow row = matches.next();
                    final Number id = row.get(1, Number.class);
                    // The principal keeps the upper-cased name from the key, paired with the id
                    // from the first matching row.
                    return new JDBCTenantPrincipal(tenantName,id);
                }
            } catch (SQLException e) {
                throw JDBCException.wrap(e);
            } finally {
                // Closes the results and the transaction whether a row was returned, none matched,
                // or the query threw.
                Closeables.close(matches,txn);
            }
            
            // Reached only when no row matched. The exception keeps the miss out of the cache, and
            // tenant() turns it into null.
            throw new Exception("no matching company");
            
        }
                              
    }
    
    /**
     * Looks up the company id by short name, which is bound already upper-cased through :name.
     */
    private static final Statement TENANT =
        StatementBuilder.query(
            "select c.provisioning_company_id from wwv_flow_companies c where c.short_name = :name", 
            new String[] {"name"});
    
    private static final Log LOG = Log.get(JDBCTenantsProvider.class);

}
