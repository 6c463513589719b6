/*
 * Declares a logging contract with a message overload and a throwable overload for each of six
 * levels, and re-exports those java.util.logging levels as constants so callers can pass them to
 * isLoggable without importing Level.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

public interface Log {
	static final Level FINE = Level.FINE;
	static final Level FINER = Level.FINER;
	static final Level FINEST = Level.FINEST;
	static final Level INFO = Level.INFO;
	static final Level SEVERE = Level.SEVERE;
	static final Level WARNING = Level.WARNING;

	void fine(String message);

	void fine(Throwable throwable);

	void finer(String message);

	void finer(Throwable throwable);

	void finest(String message);

	void finest(Throwable throwable);

	void info(String message);

	void info(Throwable throwable);

	boolean isLoggable(Level level);

	void severe(String message);

	void severe(Throwable throwable);

	void warning(String message);

	void warning(Throwable throwable);
}
