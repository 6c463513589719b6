package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A JDK {@link Logger} for code that logs through {@code java.util.logging}: every record it is
 * given is passed to the scope's {@link LogSink}.
 */
@Provides(Logger.class)
public final class JDKLoggerPipe extends Logger {

    @Inject
    public JDKLoggerPipe(final LogSink sink) {
        super(LogNamespace.PRODUCT.namespace(), null);
        this.sink = sink;
        // Level.ALL keeps the logger's own level from filtering anything, so the sink alone
        // decides through isLoggable.
        setLevel(Level.ALL);
    }

    @Override
    public boolean isLoggable(final Level level) {
        return sink.isLoggable(level);
    }

    @Override
    public void log(final LogRecord record) {
        // Records handed straight to log(LogRecord) are checked against the sink's level as well.
        if (isLoggable(record.getLevel())) {
            sink.log(record);
        }
    }

    @Override
    public String toString() {
        return "JDKLoggerPipe [sink=" + sink + "]";
    }

    private final LogSink sink;
}
