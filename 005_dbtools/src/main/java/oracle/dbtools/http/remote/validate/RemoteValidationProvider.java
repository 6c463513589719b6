/*
 * Resolves the remote validation constraint for a request. Only when a remote configuration is
 * present, no validated-access header is configured and a validate link exists does it build the
 * request's validation identifier. It then picks the cache for the request's server name and
 * returns the cached or freshly loaded constraint. In every other case it returns null, meaning no
 * constraint is added.
 */
package oracle.dbtools.http.remote.validate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifierImpl;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

//  Provides the remote validation constraint for a request, using a separate validation cache per remote host.

@Provides(RemoteValidationProvider.class)
public class RemoteValidationProvider implements HasRemoteAuthorization {

	private final String accessValidatedHeader;
	private final Log log;
	private final RemoteConfiguration remoteConfiguration;
	final private RemoteHostValidationCaches caches;

	public static final String VALIDATION_PARAMETERS = "VALIDATION_PARAMETERS";

	@Inject
	RemoteValidationProvider(RemoteHostValidationCaches caches, @Optional RemoteConfiguration remoteConfiguration,
			@Optional @Named("security.externalAccessValidatedHeader") String accessValidatedHeader, Log log) {
		this.remoteConfiguration = remoteConfiguration;
		this.caches = caches;
		this.accessValidatedHeader = accessValidatedHeader;
		this.log = log; 
	}

	@Override
	public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
		// A non-null accessValidatedHeader, the configured header name, turns the whole check off
		// whatever the request's headers contain.
		if (remoteConfiguration != null && accessValidatedHeader == null) {  // If validation access has already been checked skip
			Hyperlink validateLink = remoteConfiguration.validateLink();
			if (validateLink == null) {
				return null;
			} else {
				RemoteValidationIdentifierImpl remoteValidationIndentifier = remoteConfiguration.getRemoteValidationIndentifier(request);
				RemoteHost host = getRemoteHost(request);
				// hostCache creates this host's cache on its first request.
				final PerRemoteValidationCache perRemoteValidationCache = caches.hostCache(host); 
				final RemoteValidationCache validationCache = perRemoteValidationCache.validations();
				return validationCache.authorizationConstraint(remoteValidationIndentifier);
			}
		} else {
			return null;
		}
	}
	
	private RemoteHost getRemoteHost(HttpServletRequest request) {
		// Only getServerName feeds the key, so port and headers play no part in picking the cache.
		return new RemoteHost(request.getServerName()); // hosts are identified by server name
	}
}
