package oracle.dbtools.rt.oauth.jdbc;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityProviderBase;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.role.Role;
import oracle.dbtools.rt.oauth.role.RolesProvider;

/**
 * JDBC backed implementation of the RolesProvider. The RolesProvider manages the access
 * to the application roles metadata, it is a tenant scoped entity.
 */
@Service ( priority=1)
public class JDBCRolesProvider extends JDBCEntityProviderBase<Role> implements RolesProvider {

	// The metadata only supplies a row mapping. Roles are read solely through the custom statement
	// in entities.
	public JDBCRolesProvider () {
		super (META_DATA);
	}

	// Overrides the listing to use ROLES_STMT. The only bound value is the tenant key, added by
	// tenantKeyParameter, so no extra parameters are needed.
	@Override
	public Iterable<Role> entities (
		Transaction txn,
		CompoundPrincipal principal
	) {
		// roles don't have any particular parameter
		Map<String, Object> parameters = new HashMap<> ();
		// returning the roles produced by the roles statement
		return super.entities (
			txn,
			principal,
			ROLES_STMT,
			parameters
		);
	}

	/**
	* this is not a real entity, so we won't provide default behaviour
	* routine. The entity mapping is mandatory to process the data using
	* the JDBCEntityProviderBase basic functionality.
	*/
	private static final JDBCEntityMetaData<Role> META_DATA =
		JDBCEntityMetaData.builder (
			Role.class, "never_used", "r", TenantEntityAccess.READ_INTERNAL)
			.column ("name", String.class, JDBCEntityMetaData.NaturalKeyScope.TENANT)
		.build ();

	// lists the workspace user groups of the tenant as roles
	private static final String ROLES =
            "select 1 id, r.column_value name, :tenant_id security_group_id, " +
            "current_date created_by, current_date updated_by, 1 version_id " +
            "from table(wwv_flow_listener.get_workspace_user_groups(:tenant_id)) r";

	// prepares the statement to retrieve all roles associated with an authenticated
	// session, this uses a function in the listener package to retrieve the entities
	private static final Statement ROLES_STMT = JDBCIdentifiers.tenantKeyParameter (
		StatementBuilder.query ().append (ROLES)
	).build ();
        
}
