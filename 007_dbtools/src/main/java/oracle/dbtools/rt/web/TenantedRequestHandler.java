/*
 * Restricts handling to requests whose principal carries a tenant. Without a tenant, canDispatch
 * reports no match and response answers not found. For tenanted requests, response delegates with
 * a rewritten request that names the tenant as parsing schema, the handler's simple class name as
 * module and the HTTP method as action. Subclasses get database connections from connection, which
 * uses the request's own JDBC principal and proxy user, or from metadata, which uses the principal
 * that ApexListenerJDBCPrincipal derives from the request.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCProxyPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * A request handler that requires a tenant.
 */
public abstract class TenantedRequestHandler extends RequestHandler
{

	public TenantedRequestHandler(RequestHandlerMetaData metadata)
	{
		super(metadata);
	}

	@Override
	public final Score canDispatch(RequestEntity request)
	{
		TenantPrincipal tenant = TenantPrincipal.tenant(request.principal());
		if (TenantPrincipal.hasTenant(tenant)) {
			// Only tenanted requests reach the parent's scoring, and it still decides whether they
			// match.
			return super.canDispatch(request);
		}

		return ResourceDispatcher.NO_MATCH;
	}

	@Override
	protected Entity response(RequestEntity request) throws IOException
	{
		TenantPrincipal tenant = TenantPrincipal.tenant(request.principal());
		if (TenantPrincipal.hasTenant(tenant)) {

			// run the request against the tenant's schema, tagged with this handler and the method
			String parsingSchema = tenant.getName();
			String module = getClass().getSimpleName();
			String action = request.method();

			RequestEntity tenantedRequest = ResourceTemplatesJDBCPrincipal.request(request, parsingSchema, module, action);
			return super.response(tenantedRequest);
		}

		// Reached only if response is called for a request without a tenant, which canDispatch
		// would already have refused.
		throw WebException.notFound();
	}

	protected final Connection connection(RequestEntity request) throws SQLException
	{
		CompoundPrincipal principal = request.principal();
		// The JDBC principal is taken from the same compound principal that also supplies the
		// proxy user name.
		JDBCPrincipal jdbcPrincipal = (JDBCPrincipal) principal.principal(JDBCPrincipal.class);
		String proxyUser = JDBCProxyPrincipal.jdbcProxyUser(principal);
		return jdbcPrincipal.connection(proxyUser);
	}

	protected final Connection metadata(RequestEntity request) throws SQLException
	{
		CompoundPrincipal principal = ApexListenerJDBCPrincipal.apexListener(request);
		JDBCPrincipal jdbcPrincipal = (JDBCPrincipal) principal.principal(JDBCPrincipal.class);
		// Unlike connection, no proxy user is passed here.
		return jdbcPrincipal.connection(null);
	}

}
