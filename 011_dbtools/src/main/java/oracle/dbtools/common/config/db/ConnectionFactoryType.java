package oracle.dbtools.common.config.db;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * How connections to a database are made: through the database's own driver (validated by a
 * first connection) or through a custom JDBC URL of another database (not validated).
 */
public enum ConnectionFactoryType {
	DEFAULT(DriverManager.class, true),
	CUSTOM(DriverManager.class, false);

	ConnectionFactoryType(Class<?> factoryType, boolean validate) {
		this.factoryType = factoryType;
		this.validate = validate;
	}

	/**
	 * The type of a configuration: {@link #CUSTOM} for a custom URL not of the database's own
	 * driver ({@code jdbc:oracle}), else {@link #DEFAULT}.
	 */
	public static ConnectionFactoryType connectionFactoryType(Configuration conf) {
		if ("customurl".equalsIgnoreCase(conf.get("db.connectionType"))) {
			String url = conf.get("db.customURL");
			if (url != null && !url.toLowerCase().startsWith("jdbc:oracle")) {
				return CUSTOM;
			}
		}
		return DEFAULT;
	}

	/**
	 * Prepares a pool for this type: a custom type loads the driver named by
	 * {@code jdbc.driverName}, if any.
	 */
	public void configure(UniversalConnectionPools.Builder builder, Configuration conf) throws SQLException {
		String driver = conf.get("jdbc.driverName");
		if (this == CUSTOM && driver != null) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
	}

	/**
	 * The class that makes the connections.
	 */
	public Class<?> factoryType() {
		return factoryType;
	}

	/**
	 * The name of this type in configuration settings.
	 */
	public String moniker() {
		return name().toLowerCase();
	}

	/**
	 * Whether a pool of this type is checked by opening a connection before use.
	 */
	public boolean validate() {
		return validate;
	}

	private final Class<?> factoryType;

	private final boolean validate;
}
