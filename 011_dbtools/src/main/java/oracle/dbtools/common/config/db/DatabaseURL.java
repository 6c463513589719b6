/*
 * Builds the JDBC URL of a database from configuration values, in one of three shapes chosen by
 * connection type: host, port and service or SID; a TNS alias with an optional TNS folder; or a
 * custom URL used as is. DatabaseURL.from maps the configuration keys onto the Builder. build then
 * assembles the text and pairs it with the connection factory type decided by
 * ConnectionFactoryType.
 */
package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The JDBC URL of a database, made from its connection settings: host, port and service name or
 * SID ({@code basic}), a TNS alias and folder ({@code tns}), or a given URL ({@code customurl}).
 */
public final class DatabaseURL {

	/**
	 * How the database is named ({@code db.connectionType}).
	 */
	public enum ConnectionType {
		BASIC, TNS, CUSTOMURL;

		public static ConnectionType from(String text) {
			// Null means BASIC. Other text is trimmed and upper-cased, so " tns " gives TNS, while
			// an unknown name throws IllegalArgumentException.
			return text == null ? BASIC : valueOf(text.trim().toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * The kind of driver ({@code jdbc.DriverType}).
	 */
	public enum DriverType {
		THIN, OCI;

		public static DriverType from(String text) {
			return text == null ? THIN : valueOf(text.trim().toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * Collects the settings of a URL.
	 */
	public static final class Builder {

		Builder() {
		}

		public DatabaseURL build() {
			String url;
			switch (connectionType) {
			case CUSTOMURL:
				url = customURL;
				break;
			case TNS:
				// Example: alias sales and folder /opt/tns give
				// jdbc:oracle:thin:@sales?TNS_ADMIN=/opt/tns. Without a folder, the URL ends after
				// the alias.
				url = prefix() + tnsAliasName + (tnsFolder == null ? "" : "?TNS_ADMIN=" + tnsFolder);
				break;
			default:
				// A service name wins over a SID. Host db1, port 1521 and service sales give
				// jdbc:oracle:thin:@//db1:1521/sales, while with only SID x the result is
				// jdbc:oracle:thin:@db1:1521:x.
				url = service != null ? prefix() + "//" + host + ':' + port + '/' + service
						: prefix() + host + ':' + port + ':' + sid;
			}
			return new DatabaseURL(url, connectionFactoryType);
		}

		public Builder connectionFactoryType(ConnectionFactoryType type) {
			this.connectionFactoryType = type;
			return this;
		}

		public Builder connectionType(ConnectionType type) {
			this.connectionType = type;
			return this;
		}

		public Builder customURL(String url) {
			this.customURL = url;
			return this;
		}

		public Builder driverType(DriverType type) {
			this.driverType = type;
			return this;
		}

		public Builder host(String host) {
			this.host = host;
			return this;
		}

		public Builder port(int port) {
			this.port = port;
			return this;
		}

		public Builder service(String service) {
			this.service = service;
			return this;
		}

		public Builder sid(String sid) {
			this.sid = sid;
			return this;
		}

		public Builder tnsAliasName(String alias) {
			this.tnsAliasName = alias;
			return this;
		}

		public Builder tnsFolder(Path folder) {
			this.tnsFolder = folder;
			return this;
		}

		private String prefix() {
			// The driver type picks the protocol part: THIN gives jdbc:oracle:thin:@ and OCI gives
			// jdbc:oracle:oci:@.
			return "jdbc:oracle:" + driverType.name().toLowerCase() + ":@";
		}

		private ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.DEFAULT;
		private ConnectionType connectionType = ConnectionType.BASIC;
		private String customURL;
		private DriverType driverType = DriverType.THIN;
		private String host;
		private int port = 1521;
		private String service;
		private String sid;
		private String tnsAliasName;
		private Path tnsFolder;
	}

	private DatabaseURL(String url, ConnectionFactoryType connectionFactoryType) {
		this.url = url;
		this.connectionFactoryType = connectionFactoryType;
	}

	/**
	 * The URL named by the connection settings of a configuration.
	 */
	public static DatabaseURL from(Configuration conf) {
		// The port defaults to 1521 and must be numeric, or parseInt throws NumberFormatException.
		// Every setting is read whatever the connection type, and build uses only those its type
		// needs.
		Builder b = new Builder().connectionFactoryType(ConnectionFactoryType.connectionFactoryType(conf))
				.connectionType(ConnectionType.from(conf.get("db.connectionType")))
				.driverType(DriverType.from(conf.get("jdbc.DriverType")))
				.host(conf.get("db.hostname"))
				.port(Integer.parseInt(conf.get("db.port", "1521")))
				.service(conf.get("db.servicename"))
				.sid(conf.get("db.sid"))
				.tnsAliasName(conf.get("db.tnsAliasName"))
				.customURL(conf.get("db.customURL"));
		String tnsFolder = conf.get("db.tnsDirectory");
		if (tnsFolder != null) {
			b.tnsFolder(Paths.get(tnsFolder));
		}
		return b.build();
	}

	public ConnectionFactoryType connectionFactoryType() {
		return connectionFactoryType;
	}

	public String url() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}

	private final ConnectionFactoryType connectionFactoryType;

	private final String url;
}
