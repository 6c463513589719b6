/*
 * Builds the four cache configurations used by the application from the injected Configuration.
 * Each one starts from a fixed default and takes the properties under its own cache.metadata
 * prefix. Modules and privileges go through configuration(), where the global
 * cache.metadata.enabled and cache.metadata.timeout keys override per-module values. Validation
 * and host are forced to enabled after their prefixed properties are read. The results are kept in
 * final fields and returned by the four accessors.
 */
package oracle.dbtools.cache;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class CacheConfigurations {

	@Inject
	public CacheConfigurations(final Configuration conf) {
		this.resourceModules = configuration(DEFAULT_MODULES_CONF, conf, RESOURCE_MODULES);
		this.privileges = configuration(DEFAULT_PRIVILEGES_CONF, conf, PRIVILEGES);
		// enabled(true) is applied after the prefixed properties, so an enabled=false setting
		// under cache.metadata.validation has no effect.
		this.validation = DEFAULT_VALIDATION_CONF.modify()
				.conf(conf, VALIDATION)
				.enabled(true)
				.build();
		this.host = DEFAULT_HOST_VALIDATION_BUILDER.modify()
				.conf(conf, HOST)
				.enabled(true)
				.build();
				
	}

	/**
	 * The order matters: prefixed properties are applied first and the global keys after them, so
	 * the global keys win. For example, cache.metadata.modules.enabled=false together with
	 * cache.metadata.enabled=true yields an enabled modules cache.
	 */
	private CacheConfiguration configuration(CacheConfiguration existing, final Configuration conf, final String prefix) {
		final CacheConfiguration.Builder builder = existing.modify().conf(conf, prefix);
		
		// Only use whole cache enabled if specified.
		// If it is there it will override any module specific settings.
		final Boolean enabled = PrimitiveTypes.valueOf(conf.get(_METADATA_CACHE_ENABLED), Boolean.class);
		if(enabled!=null){
			builder.enabled(enabled);
		}

		// Only use whole cache timeout if specified.
		// If it is there it will override any module specific settings.
		final String timeout = conf.get(_METADATA_CACHE_TIMEOUT);
		if(timeout!=null){
			// The global timeout replaces expireAfterWrite only. An expireAfterAccess set under
			// the module prefix still applies.
			builder.expireAfterWrite(TimeDuration.parse(timeout));
		}

		return builder.build();
	}

	private static final String _CACHE = "cache."+"metadata.";
	private static final String _METADATA_CACHE_ENABLED = _CACHE+"enabled";
	private static final String _METADATA_CACHE_TIMEOUT = _CACHE+"timeout";
	
	public CacheConfiguration privileges() {
		return this.privileges;
	}
	
	public CacheConfiguration resourceModules() {
		return this.resourceModules;
	}
	
	public CacheConfiguration validation() {
		return this.validation;
	}
	
	public CacheConfiguration host() {
		return this.host;
	}

	private final CacheConfiguration privileges;
	private final CacheConfiguration resourceModules;
	private final CacheConfiguration validation;
	private final CacheConfiguration host;

	/**
	 * Modules and privileges are off by default and expire entries 30 seconds after they are
	 * written.
	 */
	private static final CacheConfiguration DEFAULT_MODULES_CONF = 
		new CacheConfiguration
			.Builder()
			.initialCapacity(100)
			.enabled(false)
			.maximumSize(2500)
			.expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
			.build();

	private static final CacheConfiguration DEFAULT_PRIVILEGES_CONF =
		new CacheConfiguration
			.Builder()
			.initialCapacity(50)
			.enabled(false)
			.maximumSize(1000)
			.expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
			.build();

	/**
	 * Validation and host defaults use a 30-minute write expiry. Their enabled(false) is always
	 * replaced by the constructor.
	 */
	private static final CacheConfiguration DEFAULT_VALIDATION_CONF =
			new CacheConfiguration
				.Builder()
				.initialCapacity(10)
				.maximumSize(1000)
				.enabled(false)
				.expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
				.build();

	private static final CacheConfiguration DEFAULT_HOST_VALIDATION_BUILDER =
			new CacheConfiguration
				.Builder()
				.initialCapacity(10)
				.maximumSize(1000)
				.enabled(false)
				.expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
				.build();
	
	private static final String PRIVILEGES = _CACHE+"privileges";
	private static final String RESOURCE_MODULES = _CACHE+"modules";
	private static final String VALIDATION = _CACHE+"validation";
	private static final String HOST = _CACHE+"host";

}
