/*
 * Tenant principal that renders an identifier as its entity number alone, and parses text back
 * into an identifier scoped to this principal's own tenant number.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.WebException;

public class JDBCTenantPrincipal extends TenantPrincipal {

    public JDBCTenantPrincipal(final String name, final Number id) {
        super(name,id);
    }

    @Override
    public String string(final TenantIdentifier id) {
        final Number entityId = JDBCIdentifiers.entityId(id);
        return entityId.toString();
    }
    
    /**
     * For example, "42" on a principal with tenant id 7 yields the identifier with tenant 7 and
     * entity 42. Null text, or text the parser rejects with IllegalArgumentException, becomes a
     * not-found error.
     */
    @Override
    public TenantIdentifier valueOf(final String text) {

        if(text==null) {
            throw WebException.notFound();
        }
        
        try {
            final Number n = JDBCIdentifiers.parseNumber(text);
            return JDBCIdentifiers.id(id(),n);
        } catch(IllegalArgumentException e) {         
            throw WebException.notFound();
        }

    }
    
    private static final long serialVersionUID = 1609567721310056564L;

}
