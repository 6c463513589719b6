package oracle.dbtools.rt.resource.templates.jdbc;

import java.security.Principal;

import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCMetricsPrincipal;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * Static helpers that rebuild a compound principal so its JDBC principal uses the APEX_LISTENER
 * pool type. The private constructor keeps the class from being instantiated.
 */
public abstract class ApexListenerJDBCPrincipal {
    
    /**
     * Returns a compound principal where the {@link JDBCPrincipal}s have been modified to
     * support APEX Listener connections.
     * @param principal A compound principal
     * @return A compound principal modified to support APEX Listener connections if applicable
     */
    public static CompoundPrincipal apexListener(CompoundPrincipal principal) {
        JDBCCallProvider jdbc = (JDBCCallProvider) ServiceLocator.acquire(JDBCCallProvider.class);
    	if(principal == null) {
    		return null;//consider throwing exception ... this method should only be called if principal is authenticated
    	}
    	// With no JDBC principal, the default pool principal is used instead. A name already
    	// ending in "_al" counts as converted, and the input is returned unchanged.
    	JDBCPrincipal existing = (JDBCPrincipal) principal.principal(JDBCPrincipal.class);
    	if(null == existing) {
    	    existing = jdbc.defaultPoolPrincipal();
    	} else if(existing.getName().endsWith(APEX_LISTENER_POOL_SUFFIX)) {
    	    //already configured for APEX listener
    	    return principal;
    	}
    	// Reached only when the default pool principal is also null, so no pool can serve the
    	// request and the caller gets 503.
    	if(null == existing) {
    	    throw WebException.serviceUnavailable();
    	}
        JDBCPrincipal apexListener = apexListenerJDBCPrincipal(existing);
        ECIDPrincipal ecidPrincipal = (ECIDPrincipal) principal.principal(ECIDPrincipal.class);
        JDBCMetricsPrincipal metrics = JDBCMetricsPrincipal.metrics(principal,Version.INSTANCE.getProductName(),"RESTful Services");
		// The result holds only the rebuilt JDBC principal, the ECID principal (possibly null) and
		// metrics. Any other principals in the input are not carried over.
		return CompoundPrincipal.compound(new Principal[]{apexListener, ecidPrincipal, metrics}); 
    }
    
    private static JDBCPrincipal apexListenerJDBCPrincipal(JDBCPrincipal existing) {
        JDBCPrincipal apexListener = existing.modify().poolType(PoolType.APEX_LISTENER).build();
        return apexListener;
    }

    /**
     * Returns a compound principal where the {@link JDBCPrincipal}s have been modified to
     * support APEX Listener connections.
     * @param request An HTTP request
     * @return A compound principal modified to support APEX Listener connections if applicable
     */
    public static CompoundPrincipal apexListener(RequestEntity request) {
    	return apexListener(request.principal());
    }   
    
    /**
     * Unlike apexListener, this does not fall back to the default pool. It is true only when an
     * existing JDBC principal's APEX_LISTENER variant reports valid.
     */
    public static boolean hasApexListener(CompoundPrincipal principal) {
        if(null == principal) {
            return false;
        }
        JDBCPrincipal existing = (JDBCPrincipal) principal.principal(JDBCPrincipal.class);
        if(null == existing) {
            return false;
        }
        return ApexListenerJDBCPrincipal.apexListenerJDBCPrincipal(existing).isValid();
    }
    
    private ApexListenerJDBCPrincipal() {
    	//static usage only
    };
    
    public final static String APEX_LISTENER_POOL_SUFFIX = "_al";
}
