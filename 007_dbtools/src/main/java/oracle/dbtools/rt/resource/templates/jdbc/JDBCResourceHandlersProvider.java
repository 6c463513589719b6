/*
 * Persists resource handlers through the generic JDBC entity base, using the handler metadata for
 * the row itself. Each insert, retrieve and update hook passes the handler to
 * JDBCResourceParameters, so its parameters are written, read back or replaced in the same
 * transaction and under the same principal.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityProviderBase;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandlersProvider;

@Service(priority=1)
public class JDBCResourceHandlersProvider extends JDBCEntityProviderBase<ResourceHandler> implements ResourceHandlersProvider {
	
	public JDBCResourceHandlersProvider() {
		super(JDBCResourceMetaData.instance().handler());
	}

	/**
	 * Set only in activate, so the hooks below need activate to have run first, or parameters is
	 * still null.
	 */
	private JDBCResourceParameters parameters ;

	protected void activate(ServiceProperties props) {
		parameters = new JDBCResourceParameters(jdbc());
	}
	
	@Override
	protected ResourceHandler inserted(Transaction txn, CompoundPrincipal principal, ResourceHandler instance) {
		parameters.insertParameters(txn, principal, instance);
		return instance;
	}
	
	@Override
	protected ResourceHandler retrieved(Transaction txn, CompoundPrincipal principal,
			ResourceHandler existing) {
		return parameters.parameters(txn, principal, existing);		
	}
	
	/**
	 * Replaces the stored parameter set as a whole rather than merging with it.
	 */
	@Override
	protected ResourceHandler updated(Transaction txn, CompoundPrincipal principal, ResourceHandler instance) {
		parameters.replaceParameters(txn, principal, instance);
		return instance;
	}	

}
