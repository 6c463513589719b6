/*
 * Looks up the constraint for a validation identifier in a loading cache, so the remote service is
 * called only on a miss and the result is reused afterwards. A failed load is logged as a warning
 * and returned as REMOTE_VALIDATION_INTERNAL_ERROR rather than thrown.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import oracle.dbtools.conf.remote.RemoteValidationIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public class RemoteValidationCache {
	private final LoadingCache<RemoteValidationIdentifier, RemoteValidationConstraint> validations;
	
	private final Log log; 

	public RemoteValidationCache(LoadingCache<RemoteValidationIdentifier, RemoteValidationConstraint> cache, Log log) {
		this.validations = cache;
		this.log = log;
	}
	
	
	public AuthorizationConstraint authorizationConstraint(RemoteValidationIdentifier remoteValidationIdentifier) {
		try {
			RemoteValidationConstraint remoteValidateConstraint = validations.get(remoteValidationIdentifier);
			return remoteValidateConstraint;
		} catch (ExecutionException e) {
			log.warning(e);
			return RemoteValidationConstraint.REMOTE_VALIDATION_INTERNAL_ERROR;
		}
	}
}
