/*
 * Builds database connection details from installer parameters and opens the privileged connection
 * that setup commands use. privilegedUserConnect reads the bequeath.connect flag and hands off to
 * either a bequeath or a URL-based check on a fresh instance. getDBUrl turns db.connectionType and
 * its matching keys into a JDBC URL, or asks a Configuration for its URL. While the URL is built,
 * getConnectionFactoryType is consulted so that non-Oracle custom URLs get the custom factory. The
 * static methods keep no state between calls, and each call creates its own UserConnect or
 * DatabaseURLs.
 */
package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.config.db.DatabaseURL;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Setup user and connect to the database. 
 *
 */
public class UserConnect extends UserConnectBase {

	public static Connection privilegedUserConnect(Console console, Map<String, String> installParams, boolean stayConnected) throws InstallerException {
		// Delegates with no Configuration, so only installParams describes the database.
		return privilegedUserConnect(console, installParams,  null, stayConnected);
	}

	public static Connection privilegedUserConnect(Console console, 
			Map<String, String> installParams, Configuration conf, boolean stayConnected) throws InstallerException {
		// Boolean.valueOf is true only for the text "true" in any case, so a missing or null flag
		// falls through to the URL-based connect.
		if (Boolean.valueOf(installParams.get("bequeath.connect"))) {
			return new UserConnect().validateBequeathConnect(console, installParams, stayConnected);
		}
		return new UserConnect().validateUserConnect(console, installParams, conf, stayConnected);
	}

	public static String getDBUrl(Map<String, String> installParams) throws InstallerException {
		String url = null;
		String errMsg = null;

		DatabaseURLs urls = new DatabaseURLs();
		DatabaseURL.Builder b = urls.builder();
		
		// Null or empty values default to basic here and to thin for jdbc.DriverType just below.
		String dbConnType = !NullOrEmpty.nullOrEmpty(installParams.get("db.connectionType")) ? installParams
				.get("db.connectionType") : "basic";
				
		String dbDriverType = !NullOrEmpty.nullOrEmpty(installParams.get("jdbc.DriverType")) ? installParams
		.get("jdbc.DriverType") : "thin";
		
		
		DatabaseURL.ConnectionType connType = DatabaseURL.ConnectionType.from(dbConnType);
		DatabaseURL.DriverType driverType = DatabaseURL.DriverType.from(dbDriverType);
		
		b.connectionFactoryType(getConnectionFactoryType(installParams));
		b.connectionType(connType);
		b.driverType(driverType);
		// The switch compares the raw string, so only the exact texts basic, tns and customurl
		// build a URL; any other text records an invalid-value message.
		switch (dbConnType) {
		case "basic":
			String host = installParams.get("db.hostname");
			String port = installParams.get("db.port");
			String serviceName = installParams.get("db.servicename");
			String sid = installParams.get("db.sid");

			// A basic URL needs a host, a port, and a service name or SID; each missing key is
			// listed in one message, e.g. no host and no port gives "db.hostname db.port ".
			if (NullOrEmpty.nullOrEmpty(host) || NullOrEmpty.nullOrEmpty(port) || (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid))) {
				StringBuilder sb = new StringBuilder();
				if (NullOrEmpty.nullOrEmpty(host)) {
					sb.append("db.hostname").append(" ");
				}
				if (NullOrEmpty.nullOrEmpty(port)) {
					sb.append("db.port").append(" ");
				}
				if (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid)) {
					sb.append(SetupMessages.get("ERR_CONN_SRVC_SID"));
				}
				errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
			} else {
				b.host(installParams.get("db.hostname"));
				// parseInt throws NumberFormatException for a non-numeric port, and that exception
				// is not wrapped in an InstallerException.
				b.port(Integer.parseInt(installParams.get("db.port")));
				// When both are set, the service name wins over the SID.
				if (!NullOrEmpty.nullOrEmpty(serviceName)) {
					b.service(serviceName);
				} else {
					b.sid(sid);
				}
				url = b.build().url();
			}
			break;
		case "tns":
			String tnsAlias = installParams.get("db.tnsAliasName");
			String tnsFldr = installParams.get("db.tnsDirectory");

			if (NullOrEmpty.nullOrEmpty(tnsAlias) || NullOrEmpty.nullOrEmpty(tnsFldr)) {
				StringBuilder sb = new StringBuilder();
				if (NullOrEmpty.nullOrEmpty(tnsAlias)) {
					sb.append("db.tnsAliasName").append(" ");
				}
				if (NullOrEmpty.nullOrEmpty(tnsFldr)) {
					sb.append("db.tnsDirectory");
				}
				errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
			} else {
				b.tnsAliasName(tnsAlias);
				Path tnsPath = Paths.get(tnsFldr);
				b.tnsFolder(tnsPath);
				url = b.build().url();
			}
			break;
		case "customurl":
			String customurl = installParams.get("db.customURL");
			if (NullOrEmpty.nullOrEmpty(customurl)) {
				errMsg = SetupMessages.format("ERR_MISSING_PARAM", "db.customURL");
			} else {
				b.customURL(customurl);
				url = b.build().url();
			}
			break;
		default:
			errMsg = SetupMessages.format("ERR_PARAM_INVALID_VALUE", "db.connectionType",
					dbConnType);
			break;
		}
		
		// A built URL is returned; otherwise the collected message is thrown, and the generic
		// error covers a build that produced an empty URL.
		if (!NullOrEmpty.nullOrEmpty(url)) {
			return url;
		} else if (errMsg != null) {
			throw new InstallerException(errMsg);
		}
		throw new InstallerException("Unknown error occurred");
	}
	
	public static String getDBUrl(Configuration conf) {
		if(conf != null){
			DatabaseURLs urls = new DatabaseURLs();
			String url = urls.getURL(conf);
			return url;
		}
		// Returns null rather than throwing, which leaves callers to report the missing URL.
		return null;
	}
	
	
	public static ConnectionFactoryType getConnectionFactoryType(Map<String, String> installParams) throws InstallerException {
		String connectionType = installParams.get("db.connectionType");
		if("customurl".equals(connectionType)){
			String customUrl = installParams.get("db.customURL");
			// getDBUrl calls this method before its switch, so a missing customURL fails here
			// first, with this message instead of ERR_MISSING_PARAM.
			if(NullOrEmpty.nullOrEmpty(customUrl)){
				throw new InstallerException("The db.customURL parameter is missing");
			}
			// custom URLs that are not Oracle JDBC URLs use the custom connection factory
			if(!customUrl.toLowerCase().startsWith("jdbc:oracle")){
				return ConnectionFactoryType.CUSTOM;
			}
		}
		// Oracle custom URLs and every other connection type use the default factory.
		return ConnectionFactoryType.DEFAULT;
	}

	
	// method for resolving domain name and storing values in "installParams"
	public static void atpHostPortSrvcDomainName(Connection conn, Map<String, String> installParams) throws Exception {
        // A fresh instance does the work, so static callers need no UserConnect of their own.
        new UserConnect().setHostPortSrvcDomainName(conn, installParams);
	}
	
}
