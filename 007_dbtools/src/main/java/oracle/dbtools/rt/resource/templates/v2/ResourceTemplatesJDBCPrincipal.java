/*
 * Prepares a request for resource-template database work by adding principals to it in layers. It
 * takes the request's JDBC principal, or the provider's default pool principal, and switches it to
 * the APEX_REST_PUBLIC_USER pool. Then it adds a metrics principal tagged with the module and
 * action. Last, it adds a proxy principal for the parsing schema, or for the tenant name when no
 * schema is given. With no usable JDBC principal, the request fails with 503.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCMetricsPrincipal;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCProxyPrincipal;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

public class ResourceTemplatesJDBCPrincipal
{
    /**
     * parsingSchema may be null; dispatch passes the module name as module and the template URI as
     * action.
     */
    public static RequestEntity request( final RequestEntity request, String parsingSchema, final String module, final String action )
    {
        final JDBCCallProvider
            jdbc = ServiceLocator.acquire( JDBCCallProvider.class );

        final CompoundPrincipal existingPrincipal = request.principal();

        // Search for a JDBCPrincipal in the compound principal
        JDBCPrincipal existing = existingPrincipal.principal( JDBCPrincipal.class );

        if ( existing == null )
        {
            // No principal set, lets use the default.
            existing = jdbc.defaultPoolPrincipal();
        }
        if ( existing == null )
        {
            throw WebException.serviceUnavailable();
        }
        final JDBCPrincipal
            resourceTemplates =
            existing
                .modify()
                .poolType( PoolType.APEX_REST_PUBLIC_USER )
                .build();

        if ( resourceTemplates == null )
        {
            throw WebException.serviceUnavailable();
        }

        final RequestEntity addedJDBCPrincipal =
            Requests.replacePrincipal( request, resourceTemplates, JDBCPrincipal.class );

        // The tenant is read from the original request's principal, not from the replaced one.
        if ( parsingSchema == null )
        {
            //  Try tenant names
            final TenantPrincipal
                tenant = existingPrincipal.principal( TenantPrincipal.class );
            if ( tenant != null )
            {
                parsingSchema = tenant.getName();
            }
        }

        // Metrics are built from the principal of the request that already carries the public-user
        // pool principal.
        final RequestEntity addedMetrics =
            Requests.replacePrincipal( addedJDBCPrincipal,
                                       JDBCMetricsPrincipal.metrics( addedJDBCPrincipal.principal(), module, action ),
                                       JDBCMetricsPrincipal.class );
        // With neither a schema nor a tenant name, the request is returned without a proxy
        // principal.
        if ( parsingSchema == null )
        {
            return addedMetrics;
        }
        else
        {
            final JDBCProxyPrincipal
                proxy = new JDBCProxyPrincipal( parsingSchema );
            return Requests.replacePrincipal( addedMetrics, proxy, JDBCProxyPrincipal.class );
        }
    }
}
