/*
 * Holds one RemoteValidationCache built from the validation cache settings, whose loader calls the
 * remote validation service on a miss. RemoteHostValidationCaches creates one instance for each
 * host key, so each host's validation results live in a cache of their own.
 */
package oracle.dbtools.http.remote.validate;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.logging.Log;

//  Validation cache for a single Host, so that each Host has its own cache.

public class PerRemoteValidationCache {
	private final RemoteValidationCache remoteValidationCache; 
		
	public PerRemoteValidationCache(Log log, CacheConfigurations cacheConfigurations, RemoteConfiguration remoteConfiguration) {
		remoteValidationCache = new RemoteValidationCache(cacheConfigurations
				.validation()
				.cacheBuilder()
				.build(new RemoteValidationCacheLoader(remoteConfiguration, log)), log);
	}
	
	public RemoteValidationCache validations() {
		return remoteValidationCache;
	}
}
