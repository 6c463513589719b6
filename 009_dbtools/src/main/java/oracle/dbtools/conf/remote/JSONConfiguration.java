/*
 * Configuration that Jackson builds through JSONConfigurationDeserializer from a name-to-value
 * map. Reads, equality, hash and string form all go to a ConfigurationMap made from that map.
 * override returns whatever the map's modify builder builds after the given entries are added.
 */
package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

@JsonDeserialize(using = JSONConfigurationDeserializer.class)
public class JSONConfiguration implements Configuration {

	private final ConfigurationMap delegate;

	JSONConfiguration(final Map<String, String> settings) {
		delegate = ConfigurationMap.from(settings);
	}

	@Override
	public boolean equals(final Object obj) {
		return delegate.equals(obj);
	}

	@Override
	public String get(final String name) {
		return delegate.get(name);
	}
	
	@Override
	public String get(final String name, final String defaultValue) {
		return delegate.get(name, defaultValue);
	}

	@Override
	public String getPassword(final String name) {
		return delegate.getPassword(name);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	/**
	 * RemoteConfigurationEndpoint.conf calls this only when overrides is neither null nor empty,
	 * so the fetched settings stay as they are otherwise.
	 */
	public Configuration override(final Map<String, String> overrides) {
		return delegate.modify().add(overrides).build();
	}

	@Override
	public Iterable<String> propertyNames() {
		return delegate.propertyNames();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

}
