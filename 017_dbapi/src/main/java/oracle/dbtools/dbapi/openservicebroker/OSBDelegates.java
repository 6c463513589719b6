/*
 * Chooses the connection and the handler by whether a cdb_admin connection is injected: with one,
 * that connection and CDBServiceHandler are used; without one, the default connection and
 * NonCDBServiceHandler are used.
 */
package oracle.dbtools.dbapi.openservicebroker;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class  OSBDelegates {
	private final Connection conn;
	private final boolean isCDB;
	@Inject
	OSBDelegates(@Optional final Connection defaultConnection, @Optional @Named("cdb_admin") final Connection cdbAdminConnection) {
		this.isCDB = cdbAdminConnection != null;
		this.conn = isCDB ? cdbAdminConnection : defaultConnection;
	}

	public Connection connection() {
		return conn;
	}

	public OpenServiceBrokerHandler handler(final AbstractOpenServiceBroker servlet) {
		return isCDB ? new CDBServiceHandler(servlet) : new NonCDBServiceHandler(servlet);
	}

}
