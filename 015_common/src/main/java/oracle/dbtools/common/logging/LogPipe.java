/*
 * Adapts the plugin Log API to a LogSink. Each level method builds a LogMessage.Builder with that
 * level and message, stamps it with the pipe's own clock, and passes it to the sink. The clock and
 * sink are optional injections that fall back to Clocks.defaultClock() and the shared stderr sink.
 */
package oracle.dbtools.common.logging;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import java.time.Clock;
import java.time.Instant;
import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} implementation that forwards messages to a {@link LogSink}.
 *
 */
@Provides({LogPipe.class,Log.class})
public final class LogPipe
    implements Log
{
    @Override
    public void fine(final String msg)
    {
        log(FINE,msg);
    }

    @Override
    public void fine(final Throwable t) { log(FINE,t); }

    public void finer(final String msg)
    {
        log(FINER,msg);
    }

    public void finer(final Throwable t) { log(FINER,t); }

    @Override
    public void finest(final String msg)
    {
        log(FINEST,msg);
    }

    @Override
    public void finest(final Throwable t) { log(FINEST,t); }

    @Override
    public void info(final String msg)
    {
        log(INFO,msg);
    }

    public void info(final Throwable t) { log(INFO,t); }

    @Override
    public boolean isLoggable(final Level level)
    {
        // The answer comes entirely from the sink's context level.
        return sink.isLoggable(level);
    }

    /**
     * Log a message.
     *
     * Delegates to {@link LogSink#log(LogMessage.Builder)}.
     *
     * @param lr             The message to log.
     */
    public void log(final LogMessage.Builder lr)
    {
        sink.log( lr );
    }

    @Override
    public void severe(final String msg)
    {
        log(SEVERE,msg);
    }

    @Override
    public void severe(final Throwable t) { log(SEVERE,t); }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("LogPipe [sink=");
        builder.append(sink);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void warning(final String msg)
    {
        log(WARNING,msg);
    }

    @Override
    public void warning(final Throwable t) { log(WARNING,t); }

    /*
     * Instance
     */

    // @formatter:off

    @Inject
    public LogPipe(final @Optional Clock clock, final @Optional LogSink sink)
    {
        // A null injection means the dependency was not provided, so defaults are used.
        this.clock = (clock == null) ? Clocks.defaultClock() : clock;
        this.sink = (sink == null) ? LogSinks.stderr() : sink;
    }

    private void log(final Level level, final String msg)
    {
        final LogMessage.Builder lr = logRecord( level, msg );

        log( lr );
    }

    private void log(final Level level, final Throwable t)
    {
        // The message supplier returns t.getMessage(), which may be null. Impl turns a null into
        // "". Because this supplier is not the EMPTY_MESSAGE sentinel, thrown() keeps it rather
        // than replacing it.
        final LogMessage.Builder lr = logRecord( level, "" );
        lr.message( () -> (t == null) ? "" : t.getMessage() );
        // If t carries a LogLevelTrait, thrown() replaces the level passed in, so the stored level
        // can differ from the method that was called.
        lr.thrown( t );

        log( lr );
    }

    private LogMessage.Builder logRecord(final Level level, final String msg)
    {
        final LogMessage.Builder lr = LogMessage.builder().level( level ).message( () -> msg);
        final Instant now = this.clock.instant();
        // The instant is set here, so SinkBase.prepare never applies the sink's clock to messages
        // from this pipe.
        lr.instant(now);

        return lr;
    }

    private final Clock clock;
    private final LogSink sink;

    /*
     * Static
     */

    public static final String DEFAULT_LOG_NAME = LogNamespace.PRODUCT.namespace();

    // @formatter:on
}
