package oracle.dbtools.common.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Captures log {@link LogMessage messages} in-memory for later dumping.
 * <p>
 * <b>Note</b>:
 * This implementation doesn't record thread-ids, so multi-threaded
 * interleaved recordings will require additional logic.
 * </p>
 * This implementation is non-thread safe, so callers must implement
 * thread-safety, if required.
 *
 */
public class LogRecorder
    extends LogMessage.SinkBase<LogRecorder>
    implements Log, LogSink, HasSize
{
    @Override
    public void fine(final String msg) { this.pipe.fine( msg ); }

    @Override
    public void fine(final Throwable t) { this.pipe.fine( t ); }

    public void finer(final String msg) { this.pipe.finer( msg ); }

    public void finer(final Throwable t) { this.pipe.finer( t ); }

    @Override
    public void finest(final String msg) { this.pipe.finest( msg ); }

    @Override
    public void finest(final Throwable t) { this.pipe.finest( t ); }

    @Override
    public void info(final String msg) { this.pipe.info( msg ); }

    public void info(final Throwable t) { this.pipe.info( t ); }

    @Override
    public boolean isLoggable(final Level level)
    {
        // Both LogSink and Log provide isLoggable, so the choice must be explicit; this resolves
        // to the sink context's level check.
        return LogSink.super.isLoggable( level );
    }

    @Override
    public void severe(final String msg) { this.pipe.severe( msg ); }

    @Override
    public void severe(final Throwable t) { this.pipe.severe( t ); }

    @Override
    public int size()
    {
        return this.messages.size();
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.messages);

        return builder.toString();
    }

    @Override
    public void warning(final String msg) { this.pipe.warning( msg ); }

    @Override
    public void warning(final Throwable t) { this.pipe.warning( t ); }

    /*
     * Instance
     */

    public LogRecorder()
    {
        // Defaults to FINE, so FINER and FINEST messages are not recorded.
        this(DEFAULT_SINK_CONTEXT);
    }

    public LogRecorder(final LogMessage.SinkContext context)
    {
        super( context );
        // The pipe writes back into this recorder, so the Log methods pass through the same level
        // check and prepare step as direct log() calls.
        this.pipe = new LogPipe( context.clock(), this );
    }

    @Override
    protected LogRecorder record(final LogMessage.Builder prepared)
    {
        // Stores a built snapshot, not the builder, so later changes to the caller's builder are
        // not recorded.
        messages.add( prepared.build() );

        return this;
    }

    /**
     * Clears messages recorded so far.
     *
     * @return               This instance for concatenation.
     */
    public LogRecorder clear()
    {
        this.messages.clear();

        return this;
    }

    /**
     * Dumps this recording to the provided <tt>out</tt>
     * <p>
     * This method will iterate {@link #messages() prior log messages} and
     * extract level and message, and not ECID, stack traces, etc.
     *
     * @param out            The output to write to.
     */
    public void dump(final Appendable out) throws IOException
    {
        for (final LogMessage record : messages())
        {
            out.append(record.level().getName());
            out.append(": ");
            // Impl.message() is never null, so "null" is never written here.
            out.append(record.message());
            out.append('\n');
        }
    }

    /**
     * Provides an unmodifiable list of messages.
     *
     * This list reflects changes as they're reported to
     * this sink.
     *
     */
    public List<LogMessage> messages()
    {
        // A live read-only view: it reflects later records and clear(), and iterating it while
        // logging may throw ConcurrentModificationException.
        return Collections.unmodifiableList( messages );
    }

    /*
     * Private
     */

    private final List<LogMessage> messages = new ArrayList<>();

    private final LogPipe pipe;

    private static final LogMessage.SinkContext DEFAULT_SINK_CONTEXT = LogMessage.sinkContext( Level.FINE ).build();
}
