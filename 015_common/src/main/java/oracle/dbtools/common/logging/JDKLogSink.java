/*
 * Turns each prepared log message into a java.util.logging record and publishes it on one of two
 * loggers: the timing logger for timing-namespace messages, the product logger for the rest. The
 * text comes from one shared formatter that omits timestamp and level. The injected constructor
 * fills in defaults, and using builds a sink from a ready context and loggers.
 */
package oracle.dbtools.common.logging;

import java.time.Clock;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A {@link LogSink} that publishes messages to JDK ({@code java.util.logging}) loggers: timing
 * messages to the timing logger, all others to the product logger.
 */
@Provides
public final class JDKLogSink extends LogMessage.SinkBase<JDKLogSink> implements LogSink {

    @Inject
    public JDKLogSink(@Optional final Level level, @Optional final Clock clock) {
        // A missing level falls back to the product namespace's level read from system properties,
        // and a missing clock falls back to a UTC system clock.
        this(LogMessage.sinkContext(level == null ? LogNamespace.PRODUCT.level(System.getProperties()) : level)
                .clock(clock == null ? Clock.systemUTC() : clock).build(), LogNamespace.PRODUCT.logger(),
                LogNamespace.TIMING.logger());
    }

    private JDKLogSink(final LogMessage.SinkContext context, final Logger product, final Logger timing) {
        super(context);
        this.product = product;
        this.timing = timing;
    }

    public static JDKLogSink using(final LogMessage.SinkContext context, final Logger product, final Logger timing) {
        return new JDKLogSink(context, product, timing);
    }

    /**
     * The record's text holds the message with its context (ECID, tenant, HTTP, timing and stack
     * trace); the time and level are left to the logger's handlers.
     */
    @Override
    protected JDKLogSink record(final LogMessage.Builder prepared) {
        final LogMessage message = prepared.build();
        final Logger logger = message.namespace() == LogNamespace.TIMING ? timing : product;
        // Checking isLoggable first skips formatting for messages the logger would drop.
        if (logger.isLoggable(message.level())) {
            String text = FORMATTER.format(message);
            // Only a single trailing newline is removed; earlier line breaks, such as those of a
            // stack trace, stay in the text.
            if (text.endsWith("\n")) {
                text = text.substring(0, text.length() - 1);
            }
            final LogRecord lr = new LogRecord(message.level(), text);
            // Without an instant on the message, the record keeps the time at which it was
            // created.
            if (message.instant() != null) {
                lr.setInstant(message.instant());
            }
            lr.setLoggerName(logger.getName());
            // Setting empty source class and method names stops the logging framework from
            // inferring the caller, which would otherwise point at this sink.
            lr.setSourceClassName("");
            lr.setSourceMethodName("");
            logger.log(lr);
        }
        return this;
    }

    @Override
    public String toString() {
        return "JDKLogSink [product=" + product.getName() + ", timing=" + timing.getName() + "]";
    }

    private static final JDKLogFormatter FORMATTER = JDKLogFormatter.builder().hide(JDKLogFormatter.Field.TIMESTAMP)
            .hide(JDKLogFormatter.Field.LEVEL).build();

    private final Logger product;
    private final Logger timing;
}
