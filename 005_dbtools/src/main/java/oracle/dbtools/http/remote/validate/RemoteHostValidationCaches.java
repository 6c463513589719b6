/*
 * Application-scoped map from a remote host key to its own PerRemoteValidationCache, held in a
 * loading cache built from the host cache settings. The first lookup for a host makes the loader
 * create a new per-host cache. Later lookups with an equal key get that same instance until the
 * host cache evicts it.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.inject.Inject;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class RemoteHostValidationCaches {
	private final LoadingCache<RemoteHostIdentifier, PerRemoteValidationCache> hosts;

	@Inject
	RemoteHostValidationCaches(Log log, CacheConfigurations confs,
			@Optional RemoteConfiguration remoteConfiguration) {
		hosts = confs.host().cacheBuilder().build(new CacheLoader<RemoteHostIdentifier, PerRemoteValidationCache>() {
			@Override
			public PerRemoteValidationCache load(RemoteHostIdentifier key) {
				return new PerRemoteValidationCache(log, confs, remoteConfiguration);
			}
		});
	}

	public PerRemoteValidationCache hostCache(RemoteHostIdentifier host) {
		// getUnchecked throws an unchecked exception if the loader fails, rather than a checked
		// one.
		final PerRemoteValidationCache cache = hosts.getUnchecked(host);
		return cache;
	}
}
