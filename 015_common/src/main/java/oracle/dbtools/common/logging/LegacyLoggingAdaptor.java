/*
 * Forwards every call made through the plugin API logging interface, at each level and for both
 * messages and throwables, to the wrapped legacy log unchanged; the adaptor keeps no state beyond
 * that one reference and does no filtering of its own.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;

import oracle.dbtools.common.util.Log;

/**
 * Presents a legacy {@link Log} as a plugin API {@link oracle.dbtools.plugin.api.logging.Log}.
 */
public final class LegacyLoggingAdaptor implements oracle.dbtools.plugin.api.logging.Log {

    public LegacyLoggingAdaptor(final Log log) {
        this.log = log;
    }

    @Override
    public void fine(final String message) {
        log.fine(message);
    }

    @Override
    public void fine(final Throwable throwable) {
        log.fine(throwable);
    }

    @Override
    public void finer(final String message) {
        log.finer(message);
    }

    @Override
    public void finer(final Throwable throwable) {
        log.finer(throwable);
    }

    @Override
    public void finest(final String message) {
        log.finest(message);
    }

    @Override
    public void finest(final Throwable throwable) {
        log.finest(throwable);
    }

    @Override
    public void info(final String message) {
        log.info(message);
    }

    @Override
    public void info(final Throwable throwable) {
        log.info(throwable);
    }

    /**
     * The wrapped log answers level checks, so the adaptor's filtering always matches whatever
     * level that log has at the time of the call.
     */
    @Override
    public boolean isLoggable(final Level level) {
        return log.isLoggable(level);
    }

    @Override
    public void severe(final String message) {
        log.severe(message);
    }

    @Override
    public void severe(final Throwable throwable) {
        log.severe(throwable);
    }

    @Override
    public void warning(final String message) {
        log.warning(message);
    }

    @Override
    public void warning(final Throwable throwable) {
        log.warning(throwable);
    }

    @Override
    public String toString() {
        return "LegacyLoggingAdaptor [" + log + "]";
    }

    /**
     * Set once by the constructor and read by every forwarding method, including toString.
     */
    private final Log log;
}
