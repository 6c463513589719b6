/*
 * IOException raised when a configuration wallet lacks a required key or holds an unusable value;
 * for a missing key the message reads "Invalid configuration wallet at p. Missing
 * oauth:client_id:h key".
 */
package oracle.dbtools.conf.remote;

import java.io.IOException;

public class ConfigurationWalletException extends IOException{

	private static final long serialVersionUID = -5285923290002363761L;

	protected ConfigurationWalletException(final String configWalletPath, final String missingKey) {
		super("Invalid configuration wallet at " + configWalletPath+ ". Missing " +  missingKey + " key");
	}
		
	protected ConfigurationWalletException(final String configWalletPath, final String key, final String invalidValue) {
		super("Invalid configuration wallet at " + configWalletPath+ ". The wallet key " +  key + " has an invalid value: " + invalidValue);
	}

}
