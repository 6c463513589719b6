/*
 * Wraps one shared java.util.logging logger named oracle.dbtools behind chainable methods, and
 * supplies a default InjectionFailures reporter that only logs. Both the wrapper and the reporter
 * are single static instances handed out by log() and failures().
 */
package oracle.dbtools.injector.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.injector.InjectionFailures;
import oracle.dbtools.injector.InjectorException;

/**
 * Logs dependency injector events.
 */
class InjectorLog {
    /**
     * Reports failed optional and multiple injections at FINEST: first a one-line message with
     * both types and the error text, then the exception itself. Nothing is rethrown, so injection
     * goes on without that provider.
     */
    private static final class InjectionFailuresLog implements InjectionFailures {

        @Override
        public void optionalInjectionFailed(
                final Class<?> injectionType,
                final Class<?> providerType,
                final InjectorException e
        ) {
            InjectorLog
                .log()
                .finest(
                        " Failed to instantiate (and ignoring): "
                        + providerType
                        + "when injecting optional provider of: "
                        + injectionType
                        + " due to the following error: "
                        + e.getMessage()
                    )
                .finest(e);
        }

        @Override
        public void multipleInjectionFailed(
                final Class<?> injectionType,
                final Class<?> providerType,
                final InjectorException e
        ) {
            InjectorLog
                .log()
                .finest(
                        " Failed to instantiate (and ignoring): "
                        + providerType
                        + "when injecting multiple providers of: "
                        + injectionType
                        + " due to the following error: "
                        + e.getMessage()
                    )
                .finest(e);
        }
    }

    private static final InjectionFailures FAILURES = new InjectionFailuresLog();

    private static final InjectorLog INSTANCE = new InjectorLog();

    private static final Logger LOG = Logger.getLogger("oracle.dbtools");

    /**
     * Each logging method returns this so entries can be chained, as the failure reporter does.
     */
    InjectorLog finest(final String msg) {
        LOG.log(Level.FINEST, msg);

        return this;
    }

    InjectorLog warning(final String msg) {
        LOG.log(Level.WARNING, msg);

        return this;
    }

    /**
     * Uses the exception message as the log text and attaches the throwable so handlers can print
     * its stack trace.
     */
    InjectorLog finest(final Throwable t) {
        LOG.log(Level.FINEST, t.getMessage(), t);

        return this;
    }

    static InjectorLog log() {
        return INSTANCE;
    }

    static InjectionFailures failures() {
        return FAILURES;
    }
}
