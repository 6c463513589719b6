/*
 * Adapts the plugin logging interface to a JDK Logger. Each message method forwards to the logger
 * at the matching level. Each throwable method goes through one private helper, which logs the
 * throwable's message with the throwable attached. console also prints to standard output, then
 * logs at fine level.
 */
package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link oracle.dbtools.plugin.api.logging.Log} writing to the JDK logger named after a class.
 */
public class Log implements oracle.dbtools.plugin.api.logging.Log {

	protected Log(final Logger logger) {
		this.logger = logger;
	}

	/**
	 * A new wrapper is made on each call. It logs under the class's fully qualified name, so
	 * levels and handlers configured for that name or its packages apply.
	 */
	public static Log get(final Class<?> type) {
		return new Log(Logger.getLogger(type.getName()));
	}

	/**
	 * Shows a message to the person at the console, and logs it.
	 */
	public void console(final String message) {
		System.out.println(message);
		logger.fine(message);
	}

	@Override
	public void fine(final String message) {
		logger.fine(message);
	}

	@Override
	public void fine(final Throwable throwable) {
		log(Level.FINE, throwable);
	}

	@Override
	public void finer(final String message) {
		logger.finer(message);
	}

	@Override
	public void finer(final Throwable throwable) {
		log(Level.FINER, throwable);
	}

	@Override
	public void finest(final String message) {
		logger.finest(message);
	}

	@Override
	public void finest(final Throwable throwable) {
		log(Level.FINEST, throwable);
	}

	@Override
	public void info(final String message) {
		logger.info(message);
	}

	@Override
	public void info(final Throwable throwable) {
		log(Level.INFO, throwable);
	}

	@Override
	public boolean isLoggable(final Level level) {
		return logger.isLoggable(level);
	}

	@Override
	public void severe(final String message) {
		logger.severe(message);
	}

	@Override
	public void severe(final Throwable throwable) {
		log(Level.SEVERE, throwable);
	}

	@Override
	public void warning(final String message) {
		logger.warning(message);
	}

	@Override
	public void warning(final Throwable throwable) {
		log(Level.WARNING, throwable);
	}

	/**
	 * A null throwable is dropped without logging anything, so callers may pass one unchecked. The
	 * throwable's own message, which may be null, becomes the log message.
	 */
	private void log(final Level level, final Throwable throwable) {
		if (throwable != null) {
			logger.log(level, throwable.getMessage(), throwable);
		}
	}

	private final Logger logger;
}
