/*
 * Resolves a request host to a pool locator by asking a remote configuration service. locator gets
 * a host mapping request from the remote configuration, tags it with a fresh random ECID and calls
 * it. A 200 response body is parsed into a RemoteMapping, which becomes a RemotePoolLocator. A 404
 * is logged and reported as no mapping; other failures, including timeouts, surface as
 * RemoteURLMappingException. When no remote configuration was injected, it always returns empty.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import javax.inject.Inject;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCTenantMappingLoaderBase;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

/**
 * A {@link TenantMappingLoader} and {@link JDBCDataSourceLoader} that supports configuration of <tt>Remote</tt>
 * pools from a web service
 */
@Provides
@ApplicationScoped
@Priority(1001)
public class RemoteTenantMappingLoader extends JDBCTenantMappingLoaderBase implements TenantMappingLoader, JDBCDataSourceLoader {
	/**
	 * One reader is created per loader and reused for every response.
	 */
	private final RemoteMappingReader reader;

	// Will be null if no remote configuration has been set
	private final RemoteConfiguration remoteConfiguration;

	@Inject
	RemoteTenantMappingLoader(Log log, JDBCTenantMappings mappings, @Optional RemoteConfiguration remoteConfiguration) {
		super(log, mappings);
		this.remoteConfiguration = remoteConfiguration;
		this.reader = new RemoteMappingReader();
	}

	@SuppressWarnings("UseSpecificCatch")
	@Override
	public java.util.Optional<JDBCPoolLocator> locator(TenantMappingIdentifier id) throws IOException {
		if (this.remoteConfiguration != null) {
			try {
				String host = TenantMappingIdentifier.host(id);
				WebRequest hostMappingRequest = this.remoteConfiguration.mapHost(host);
				// A null request skips the remote call and falls through to an empty result.
				if (hostMappingRequest != null) {
					// A new random identifier per lookup tags this one outgoing request.
					String ecid = Identifiers.randomIdentifier();
					WebRequest withECID = hostMappingRequest.modify().ecid(ecid).build();
					try {
						WebResponse response = withECID.call();
						// Any status other than 200, including other 2xx codes, is treated as a
						// failure, e.g. both 204 and 404 throw here.
						if (response.status() != HttpURLConnection.HTTP_OK)
							throw new RemoteURLMappingException(host, response);
						// try-with-resources closes the response body once the mapping has been
						// parsed, whether parsing succeeds or not.
						try (InputStream content = response.body()) {
							RemoteMapping mapping = reader.readMappingResult(content);
							JDBCPoolLocator locator = this.locator(mapping, response.entityVersion());
							return java.util.Optional.of(locator);
						}
					}
					catch(SocketTimeoutException e) {
						// Only timeouts are converted here, with the request attached instead of a
						// response; other IOExceptions from the call propagate unchanged.
						throw new RemoteURLMappingException(host, withECID, e);
					}
				}
			}
			catch(RemoteURLMappingException e) {
				// Only not-found is swallowed and logged; a timeout carries no 404 response, so it
				// is rethrown like any other status.
				if (!e.isNotFound())
					throw e;
				e.log(this.log());
			}
		}
		return java.util.Optional.empty();
	}

	private JDBCPoolLocator locator(RemoteMapping mapping, HttpEntityVersion entityVersion) {
		return new RemotePoolLocator(mapping, entityVersion);
	}

}
