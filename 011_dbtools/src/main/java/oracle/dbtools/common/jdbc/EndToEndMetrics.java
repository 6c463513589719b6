package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;

/**
 * End-to-end metrics of a request (execution context id, client user, module and action), set on
 * the connection its statements run on so the database can trace them.
 */
final class EndToEndMetrics implements Serializable {

	/**
	 * Values left unset stay null.
	 */
	static final class Builder {

		EndToEndMetrics build() {
			return new EndToEndMetrics(ecid, user, module, action);
		}

		Builder action(String action) {
			this.action = action;
			return this;
		}

		Builder ecid(String ecid) {
			this.ecid = ecid;
			return this;
		}

		Builder module(String module) {
			this.module = module;
			return this;
		}

		Builder user(String user) {
			this.user = user;
			return this;
		}

		private String action;
		private String ecid;
		private String module;
		private String user;
	}

	private EndToEndMetrics(String ecid, String user, String module, String action) {
		this.ecid = ecid;
		this.user = user;
		this.module = module;
		this.action = action;
	}

	static Builder builder() {
		return new Builder();
	}

	/**
	 * Sets the metrics as client information of the connection; a driver that keeps no such
	 * information is left as it is.
	 */
	void set(Connection conn) throws SQLException {
		try {
			// Per JDBC, a null value clears the property. The calls stop at the first one the
			// driver rejects, and the properties set before it stay set.
			conn.setClientInfo("OCSID.ECID", ecid);
			conn.setClientInfo("OCSID.CLIENTID", user);
			conn.setClientInfo("OCSID.MODULE", module);
			conn.setClientInfo("OCSID.ACTION", action);
		} catch (SQLClientInfoException e) {
			// client information not supported by the driver
		}
	}

	String user() {
		return user;
	}

	@Override
	public String toString() {
		// The string includes the client user.
		return "[ecid=" + ecid + ", user=" + user + ", module=" + module + ", action=" + action + "]";
	}

	private final String action;

	private final String ecid;

	private final String module;

	private final String user;

	private static final long serialVersionUID = 1L;
}
