/*
 * Opens one unpooled JDBC connection per call, picking the user, administrator or CDB
 * administrator credentials by the requested schema type. A Builder gathers the URL, driver class,
 * extra properties and credentials, either one by one or all at once from a pool configuration
 * through ConnectionFactoryType and DatabaseURL. Each getConnection call merges the stored
 * properties with the chosen user and password, then connects through a directly instantiated
 * Driver or through DriverManager.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Opens single (unpooled) connections to a database, by URL and credentials.
 */
public class ConnectionFactory implements HasConnection {

	/**
	 * Collects the settings of a factory.
	 */
	public static final class Builder {

		private Builder() {
		}

		public ConnectionFactory build() {
			return new ConnectionFactory(factoryType, url, properties, credentials);
		}

		public Builder factoryType(Class<?> factoryType) {
			this.factoryType = factoryType;
			return this;
		}

		/**
		 * Takes the URL, factory type and credentials (user and administrators) of a pool
		 * configuration.
		 */
		public Builder from(Configuration conf) {
			// This is the same decision DatabaseURL makes: an Oracle URL gets OracleDriver, and a
			// custom non-Oracle URL falls back to DriverManager.
			factoryType(ConnectionFactoryType.connectionFactoryType(conf).factoryType());
			url(DatabaseURL.from(conf).url());
			// A missing password stays null rather than becoming an empty char array.
			credentials = WalletCredentials.credentials(conf.get(ServiceCredentials.USER),
					chars(conf.getPassword(ServiceCredentials.PASSWORD)), conf.get(ServiceCredentials.ADMIN_USER),
					chars(conf.getPassword(ServiceCredentials.ADMIN_PASSWORD)),
					conf.get(ServiceCredentials.CDB_ADMIN_USER),
					chars(conf.getPassword(ServiceCredentials.CDB_ADMIN_PASSWORD)));
			return this;
		}

		public Builder properties(Properties properties) {
			this.properties = properties;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder user(String user, String password) {
			credentials = WalletCredentials.credentials(user, chars(password));
			return this;
		}

		private static char[] chars(String text) {
			return text == null ? null : text.toCharArray();
		}

		private ServiceCredentials credentials = WalletCredentials.credentials(null, null);
		private Class<?> factoryType = DriverManager.class;
		private Properties properties = new Properties();
		private String url;
	}

	private ConnectionFactory(Class<?> factoryType, String url, Properties properties,
			ServiceCredentials credentials) {
		this.factoryType = factoryType;
		this.url = url;
		this.properties = properties;
		this.credentials = credentials;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Gives a data source builder this factory's URL and user.
	 */
	public void configure(DataSourceBuilder<?> builder) throws SQLException {
		builder.url(url);
		credentials.configure(builder);
	}

	public ServiceCredentials credentials() {
		return credentials;
	}

	@Override
	public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
		String user;
		char[] password;
		switch (userType) {
		case ADMINISTRATOR:
			user = credentials.adminUser();
			password = credentials.adminPassword();
			break;
		case CDB_ADMINISTRATOR:
			user = credentials.cdbAdminUser();
			password = credentials.cdbAdminPassword();
			break;
		case TARGET_BASED_ADMINISTRATOR:
			// CDB administrator credentials win when they are present. Otherwise the plain
			// administrator is used, and if that is absent too, the check below fails.
			boolean cdb = credentials.hasCDBAdmin();
			user = cdb ? credentials.cdbAdminUser() : credentials.adminUser();
			password = cdb ? credentials.cdbAdminPassword() : credentials.adminPassword();
			break;
		default:
			user = credentials.user();
			password = credentials.password();
		}
		// Only the default type may connect without a user. An administrator type with no user
		// fails here, naming the type and URL, before any connection is attempted.
		if (userType != ConnectionSchemaType.DEFAULT && user == null) {
			throw new SQLException("No " + userType + " credentials available for: " + url);
		}
		// A fresh copy per call keeps one call's user and password out of the stored properties,
		// and so out of later connections.
		Properties info = new Properties();
		info.putAll(properties);
		if (user != null) {
			info.setProperty("user", user);
		}
		if (password != null) {
			info.setProperty("password", new String(password));
		}
		// A Driver class is instantiated through its no-argument constructor on every call and
		// used directly, without DriverManager registration. Reflection failures come back as
		// SQLException.
		if (Driver.class.isAssignableFrom(factoryType)) {
			try {
				Driver driver = (Driver) factoryType.getDeclaredConstructor().newInstance();
				return driver.connect(url, info);
			} catch (ReflectiveOperationException e) {
				throw new SQLException(e);
			}
		}
		return DriverManager.getConnection(url, info);
	}

	private final ServiceCredentials credentials;

	private final Class<?> factoryType;

	private final Properties properties;

	private final String url;
}
