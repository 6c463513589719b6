/*
 * Holds cache settings as a string-to-string map and turns them into a Guava CacheBuilder spec. A
 * nested Builder collects entries from typed setters, from a prefixed subset of a Configuration or
 * from another map, and build() hands its map to the private constructor. modify() starts a new
 * Builder seeded with the current entries, so a derived configuration can be changed without
 * altering this one. enabled() decides the on/off state, and cacheBuilderTextSpec writes the known
 * Guava keys as comma-separated pairs, forcing maximumSize to 0 when the cache is off.
 * syncFrequency reads a key that never goes into the spec.
 */
package oracle.dbtools.cache;

import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;

public class CacheConfiguration {

	private final Map<String,String> conf;
	
	private CacheConfiguration(final Map<String,String> conf) {
		this.conf = conf;
	}
	
	/**
	 * Each call parses the current spec into a fresh Guava builder, and CacheBuilder.from rejects
	 * a malformed spec such as a non-numeric maximumSize with IllegalArgumentException.
	 */
	public CacheBuilder<Object, Object> cacheBuilder() {
		final String spec = cacheBuilderTextSpec();
		final CacheBuilder<Object, Object> b = CacheBuilder.from(spec); 
		return b;
	}
	
	/**
	 * An explicit enabled entry wins. Without one, a maximumSize entry decides: {maximumSize=2500}
	 * gives true, while {maximumSize=0} gives false. With neither entry the result is
	 * DEFAULT_STATUS, which is false.
	 */
	public boolean enabled() {
		final Boolean enabled = PrimitiveTypes.valueOf(conf.get(ENABLED), Boolean.class);
		if(enabled==null) {
			final Integer maximumSize = PrimitiveTypes.valueOf(conf.get(_MAXIMUM_SIZE), Integer.class);
			if(maximumSize!=null) {
				return maximumSize != 0;
			}
			return DEFAULT_STATUS;
		}
		return enabled;
	}
	
	/**
	 * The entries are copied into the Builder's own map by putAll, so setters called on the
	 * returned Builder leave this instance unchanged.
	 */
	public Builder modify() {
		return new Builder().conf(conf);
	}

	/**
	 * Returns one minute when the key is absent; otherwise the stored text goes through
	 * TimeDuration.parse.
	 */
	public TimeDuration syncFrequency() {
		final String text = conf.get(SYNC_FREQUENCY);
		if(text==null) return DEFAULT_SYNC_FREQUENCY;
		return TimeDuration.parse(text);
	}
	
	@Override
	public String toString() {
		return cacheBuilderTextSpec();
	}

	/**
	 * For example, the modules defaults {initialCapacity=100, enabled=false, maximumSize=2500,
	 * expireAfterWrite=…} are disabled, so the spec becomes initialCapacity=100,maximumSize=0
	 * followed by the expireAfterWrite pair.
	 */
	private String cacheBuilderTextSpec() {
		final boolean enabled = enabled();
		// Works on a copy so that forcing maximumSize below does not overwrite the stored setting.
		final Map<String,String> conf = new LinkedHashMap<>(this.conf);
		final StringBuilder text = new StringBuilder(100);
		if(!enabled) {
			// A Guava maximum size of 0 evicts each entry right away, so a disabled cache keeps
			// nothing.
			conf.put(_MAXIMUM_SIZE, "0");
		}
		// Only keys listed in CACHE_PROPERTIES are emitted, in that list's order. Keys such as
		// enabled, syncFrequency and any unknown keys never reach Guava.
		for(final String property : CACHE_PROPERTIES) {
			final String value = conf.get(property);
			if(value != null && _RECORD_STATS.equals(property)) {
				// Guava takes recordStats as a bare flag with no value.
				if(Boolean.parseBoolean(value)) {
					text.append(property);
					text.append(',');
				}
			}
			else if(value != null) {
				text.append(property);
				text.append('=');
				text.append(value);
				text.append(',');
			}
		}
		
		// Each pair is written with a trailing comma, so the last comma is removed to leave a spec
		// Guava can parse.
		if(text.length()>0 && text.charAt(text.length()-1)==',') {
			text.deleteCharAt(text.length()-1);
		}
		final String spec = text.toString();
		return spec;
	}

	public static final String ENABLED = "enabled";

	private static final String _CONCURRENCY_LEVEL = "concurrencyLevel";
	private static final String _EXPIRE_AFTER_ACCESS = "expireAfterAccess";
	private static final String _EXPIRE_AFTER_WRITE = "expireAfterWrite";
	private static final String _INITIAL_CAPACITY = "initialCapacity";
	private static final String _MAXIMUM_SIZE = "maximumSize";
	private static final String _RECORD_STATS = "recordStats";

	
	/**
	 * This list fixes both which keys pass to Guava and the order in which they appear in the
	 * spec.
	 */
	private static final List<String> 
	CACHE_PROPERTIES = 
		Arrays.asList(		
			_CONCURRENCY_LEVEL,
			_INITIAL_CAPACITY,
			_MAXIMUM_SIZE,
			_EXPIRE_AFTER_ACCESS,
			_EXPIRE_AFTER_WRITE,
			_RECORD_STATS
			);
	
	/**
	 * Setters and conf calls all write to one insertion-ordered map, and a later write to the same
	 * key replaces the earlier value.
	 */
	public static class Builder {

		public CacheConfiguration build() {
			return new CacheConfiguration(conf);
		}		
		public Builder concurrencyLevel(final int value) {
			return set(_CONCURRENCY_LEVEL, value);
		}
		/**
		 * Keeps only the properties that start with the prefix and strips the prefix from their
		 * names. For example, with prefix cache.metadata.modules, the property
		 * cache.metadata.modules.maximumSize is stored as maximumSize.
		 */
		public Builder conf(final Configuration conf, final String propertyPrefix) {
			final Map<String, String> subset = subset(conf, normalize(propertyPrefix));
			return conf(subset);
		}
		public Builder conf(final Map<String, String> conf) {
			this.conf.putAll(conf);
			return this;
		}
		public Builder enabled(final boolean enabled) {
			if(enabled) {
				set(CacheConfiguration.ENABLED, "true");
			}
			else {
				set(CacheConfiguration.ENABLED, "false");
			}
			return this;
		}
		public Builder expireAfterAccess(final TimeDuration value) {
			return set(_EXPIRE_AFTER_ACCESS, value.toString());
		}
		public Builder expireAfterWrite(final TimeDuration value) {
			return set(_EXPIRE_AFTER_WRITE, value.toString());
		}
		public Builder initialCapacity(final int value) {
			return set(_INITIAL_CAPACITY, value);
		}
		public Builder maximumSize(final int value) {
			return set(_MAXIMUM_SIZE, value);
		}
		public Builder recordStats(final boolean recordStats) {
			final String value = PrimitiveTypes.string(recordStats);
			return set(_RECORD_STATS, value);
		}
		/**
		 * Appending the dot stops a prefix such as cache.metadata.host from also matching
		 * properties under a longer name like cache.metadata.hostX.
		 */
		private String normalize(final String propertyPrefix) {
			if(!propertyPrefix.endsWith(".")) {
				return propertyPrefix+".";
			}
			return propertyPrefix;
		}
		private Builder set(final String property, final int value) {
			return set(property, Integer.toString(value));
		}
		private Builder set(final String property, final String value) {
			conf.put(property, value);
			return this;
		}
		private Map<String, String> subset(final Configuration conf, final String propertyPrefix) {
			final int prefixLen = propertyPrefix.length();
			final Map<String,String> values = new LinkedHashMap<>();
			for(final String property :conf.propertyNames()) {
				if(property.startsWith(propertyPrefix)) {
					final String key = property.substring(prefixLen);
					final String value = conf.get(property);
					values.put(key, value);
				}
			}
			
			return values;
		}
		private final Map<String,String> conf = new LinkedHashMap<>();
	}

	/**
	 * Applies when neither an enabled nor a maximumSize entry is present.
	 */
	private static final boolean DEFAULT_STATUS = false;
	private static final TimeDuration DEFAULT_SYNC_FREQUENCY = new TimeDuration(1,TimeUnit.MINUTES);
	private static final String SYNC_FREQUENCY = "syncFrequency";
}
