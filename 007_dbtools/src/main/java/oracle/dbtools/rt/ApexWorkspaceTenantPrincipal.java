/*
 * Builds a JDBC tenant principal from a schema identifier by passing its schema and id to the
 * parent constructor.
 */
package oracle.dbtools.rt;

import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCTenantPrincipal;

public class ApexWorkspaceTenantPrincipal extends JDBCTenantPrincipal {

	private static final long serialVersionUID = -3244371208418986226L;

	ApexWorkspaceTenantPrincipal(SchemaIdentifier id) {
		super(id.schema(), id.id());
	}
}
