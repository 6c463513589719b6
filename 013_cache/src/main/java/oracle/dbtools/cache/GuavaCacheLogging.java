/*
 * Quiets Guava cache logging by setting the java.util.logging logger named after CacheBuilder's
 * package to SEVERE. The startup lifecycle hook calls configure, which is also static and
 * synchronized so it can be invoked directly, and shutdown does nothing.
 */
package oracle.dbtools.cache;

import com.google.common.cache.CacheBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class GuavaCacheLogging implements Lifecycle {

	@Override
	public void shutdown() {
	}

	@Override
	public void startup() {
		configure();
	}
	
	public static synchronized void configure() {
		final Logger cacheLogger = Logger.getLogger(CacheBuilder.class.getPackage().getName());
		cacheLogger.setLevel(Level.SEVERE);
	}
	
}
