/*
 * Starts and stops process-wide services for RESTful Services when the resource.templates.enabled
 * setting is true, and does nothing otherwise. Startup runs in a fixed order: the configuration
 * files are set up against the injected scope, then the legacy data source targets, then the
 * service locator with the thread's context class loader and its immediate services, and finally
 * the transport check flag. Shutdown tears down the service locator and then the configuration
 * files.
 */
package oracle.dbtools.rt;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.pools.legacy.ConfigurationFiles;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rt.web.Requests;

/**
 * A life cycle for the HTTP Servlet context that services requests related
 * to RESTful Services.
 */
@Provides
public class ResourceTemplatesLifecycle implements Lifecycle {
	private final Log log;
	private final boolean enabled;
	private final InstanceLocator scope;
	private final boolean verifySSL;

	@Inject
	public ResourceTemplatesLifecycle(Log log,
			@Named("resource.templates.enabled") boolean enabled,
			InstanceLocator scope,
			TransportValidation transport
			) {
		this.log = log;
		this.enabled = enabled;
		this.scope = scope;
		// Read once at construction, so startup uses the transport setting as it was when this
		// object was built.
		this.verifySSL = transport.verifyTransport();
	}

	@Override
	public void shutdown() {
		if (enabled) {
			ServiceLocator.teardown();
			ConfigurationFiles.instance().teardown();
		}
	}

	@Override
	public void startup() {
		if (enabled) {
			try {
				ConfigurationsProvider configurations = ConfigurationFiles.instance();
				configurations.setup(scope);
				
				// Need to set up legacy datasource targets
				LegacyDataSourceTargets.setup(scope);
				
				ServiceLocator.setup(Thread.currentThread().getContextClassLoader());
				ServiceLocator.activateImmediates();
				
				Requests.verifyTransport(verifySSL);
			} catch (IOException e) {
				log.severe(e);
				throw new IllegalStateException(e);
			} catch (RuntimeException e) {
				log.severe(e);
				throw e;
			}
		}
	}
}
